/*
 * Maps workspace files to the resource synchronizers and dependent content computers contributed
 * through one extension point, and creates those objects lazily. On first use, initialize reads
 * every contributed element into attribute records, indexes them by file name, by file extension
 * or under a catch-all key, and publishes the result with a volatile flag. Each lookup collects
 * candidates from those indexes for the file's name and extension, then removes those whose
 * project nature or path pattern rules reject the file. Synchronizer candidates are also ordered
 * by ascending priority. The executable objects are only created when a caller asks for them
 * through an attribute record.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.sync.DependentContentComputer;
import com.e1c.langtool.sync.ResourceSynchronizer;
import com.e1c.langtool.sync.SynchronizerRegistry;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Singleton;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Singleton registry whose index maps are built once and then only read, so all lookups after the
 * first share the same parsed extension data.
 */
@Singleton
public class SynchronizerRegistryImpl
    implements SynchronizerRegistry
{

    /**
     * Every synchronizer, synchronizer extension and dependent computer element is read from this
     * single extension point; elements are told apart by their element name.
     */
    private static final String EXTENSION_POINT_ID = "com.e1c.langtool.sync.synchronizer"; //$NON-NLS-1$

    private static final String ATT_SYNCHRONIZER_ELEMENTS = "synchronizer"; //$NON-NLS-1$
    private static final String ATT_SYNCHRONIZER_EXTENSION_ELEMENTS = "synchronizerExtension"; //$NON-NLS-1$
    private static final String ATT_DEPENDENT_COMPUTER_ELEMENTS = "dependentComputer"; //$NON-NLS-1$
    /**
     * Map key for entries that declare neither file names nor extensions; entries under it are
     * candidates for every file and are narrowed only by the nature and path checks.
     */
    private static final String EMPTY_FILE_EXTENSION = "EMPTY_FILE_EXTENSION"; //$NON-NLS-1$

    private static final String ATT_CLASS = "class"; //$NON-NLS-1$
    private static final String ATT_FILE_EXTENSION = "file-extension"; //$NON-NLS-1$
    private static final String ATT_PRIORITY = "priority"; //$NON-NLS-1$
    private static final String ATT_FILE_NAME = "file-name"; //$NON-NLS-1$
    private static final String ATT_PATH_PATTERN = "pattern"; //$NON-NLS-1$
    private static final String ATT_PATH_PATTERN_ELEMENTS = "PathPattern"; //$NON-NLS-1$
    private static final String ATT_PROJECT_NATURE_ELEMENTS = "ProjectNature"; //$NON-NLS-1$
    private static final String ATT_ID = "id"; //$NON-NLS-1$

    /**
     * Volatile so that a thread seeing true also sees the registry lists and maps written before
     * it was set in initialize.
     */
    private volatile boolean initialized;
    /**
     * Monitor for the second check in initialize, so that concurrent first callers build the
     * indexes only once.
     */
    private Object lock = new Object();

    /**
     * Every loaded synchronizer record, base entries and extension entries alike, sorted by
     * ascending priority in loadExtentionPointAttributes.
     */
    private List<SynchronizerAttr> synchronizerRegistry;
    /**
     * Extension to records, plus the catch-all key; a record appears here only when it declares no
     * file names.
     */
    private Map<String, Collection<SynchronizerAttr>> synchronizerFileExtensions;
    /**
     * File name to records; a record listed here is never indexed by extension, because declared
     * names take precedence.
     */
    private Map<String, Collection<SynchronizerAttr>> synchronizerFileNames;

    /**
     * Dependent computer records in the order the extension registry returned their elements; this
     * list is not sorted.
     */
    private List<DependentComputerAttr> computerRegistry;
    private Map<String, Collection<DependentComputerAttr>> computerFileExtensions;
    private Map<String, Collection<DependentComputerAttr>> computerFileNames;

    /**
     * Keys by synchronizer id so that a base synchronizer and its extension entries, which share
     * an id, yield one object per id.
     */
    @Override
    public Collection<ResourceSynchronizer> getSynchronizers(IFile source)
    {
        Map<String, ResourceSynchronizer> synchronizers = Maps.newHashMap();

        for (SynchronizerAttr attr : getAppliableSynchronizerAttrs(source))
        {
            ResourceSynchronizer synchronizer = attr.getSynchronizer();
            if (synchronizer != null)
            {
                // Candidates arrive in ascending priority, so computeIfAbsent keeps the instance
                // from the lowest priority value. Example: records with the same id at priorities
                // 10 and 50 give the one at 10.
                synchronizers.computeIfAbsent(synchronizer.getId(), k -> synchronizer);
            }
        }

        // HashMap values, so the returned collection follows hash order rather than priority
        // order.
        return synchronizers.values();
    }

    @Override
    public boolean synchronizerExist(IFile source)
    {
        return !getAppliableSynchronizerAttrs(source).isEmpty();
    }

    /**
     * Lowest priority value among the applicable records, which is the one that runs first.
     */
    @Override
    public int getSynchronizePriority(IFile source)
    {
        // Starting value above the 99999 cap applied to parsed priorities; 100000 is returned when
        // no synchronizer applies to the file, including a null file.
        int priority = 100000;

        for (SynchronizerAttr attr : getAppliableSynchronizerAttrs(source))
        {
            priority = Math.min(priority, attr.getPriority());
        }

        return priority;
    }

    /**
     * Returns one instance per loaded record in priority order, without grouping by id, so a base
     * synchronizer and its extensions each contribute their own object. Every record's object is
     * created here if it does not exist yet.
     */
    @Override
    public Collection<ResourceSynchronizer> getAllSynchronizers()
    {
        initialize();

        Collection<ResourceSynchronizer> synchronizers = Lists.newArrayList();
        for (SynchronizerAttr attr : synchronizerRegistry)
        {
            ResourceSynchronizer synchronizer = attr.getSynchronizer();
            if (synchronizer != null)
            {
                synchronizers.add(synchronizer);
            }
        }
        return synchronizers;
    }

    @Override
    public boolean dependentContentComputerExist(IFile source)
    {
        return !getAppliableDependentComputerAttrs(source).isEmpty();
    }

    /**
     * Unlike getSynchronizers there is no grouping by id and no sorting; the order is name
     * matches, then extension matches, then catch-all entries.
     */
    @Override
    public Collection<DependentContentComputer> getDependentContentComputers(IFile source)
    {
        Collection<DependentContentComputer> computers = Lists.newArrayList();

        for (DependentComputerAttr attr : getAppliableDependentComputerAttrs(source))
        {
            DependentContentComputer computer = attr.getComputer();
            if (computer != null)
            {
                computers.add(computer);
            }
        }

        return computers;
    }

    @Override
    public Collection<DependentContentComputer> getAllDependentContentComputers()
    {
        // Creates every computer that has not been created yet; records whose creation failed are
        // left out.
        initialize();

        Collection<DependentContentComputer> computers = Lists.newArrayList();
        for (DependentComputerAttr attr : computerRegistry)
        {
            DependentContentComputer computer = attr.getComputer();
            if (computer != null)
            {
                computers.add(computer);
            }
        }

        return computers;
    }

    /**
     * Returns the records that apply to the file, in ascending priority. A null file yields an
     * empty list before initialization runs, so the priority and existence queries accept null.
     */
    private Collection<SynchronizerAttr> getAppliableSynchronizerAttrs(IFile source)
    {
        if (source == null)
        {
            return Collections.emptyList();
        }

        initialize();

        // The linked set keeps insertion order (name matches, then extension matches, then
        // catch-all) so the stable sort below keeps that order among equal priorities.
        Collection<SynchronizerAttr> synchronizers = Sets.newLinkedHashSet();
        Collection<SynchronizerAttr> named = synchronizerFileNames.get(source.getName());
        if (named != null && !named.isEmpty())
        {
            synchronizers.addAll(named);
        }

        // Files without an extension skip the extension lookup but can still match by name or
        // through the catch-all key.
        Collection<SynchronizerAttr> extensions = source.getFileExtension() == null ? null : synchronizerFileExtensions.get(source.getFileExtension());

        if (extensions != null && !extensions.isEmpty())
        {
            synchronizers.addAll(extensions);
        }

        Collection<SynchronizerAttr> emptyExtensions = synchronizerFileExtensions.get(EMPTY_FILE_EXTENSION);
        if (emptyExtensions != null && !emptyExtensions.isEmpty())
        {
            synchronizers.addAll(emptyExtensions);
        }

        IProject project = source.getProject();

        // Iterator removal lets records be dropped from the set while it is being walked; a record
        // stays only if both the nature check and the path check accept the file.
        Iterator<SynchronizerAttr> iterator = synchronizers.iterator();
        checkSynchronizers: while (iterator.hasNext())
        {
            SynchronizerAttr synchronizerAttr = iterator.next();
            // Define project

            if (!isValidProjectNature(project, synchronizerAttr.getNatureIds()))
            {
                iterator.remove();
                continue checkSynchronizers;
            }

            // Define path
            if (!isValidPath(source.getProjectRelativePath(), synchronizerAttr.getPathPatterns()))
            {
                iterator.remove();
                continue checkSynchronizers;
            }
        }

        // List.sort is stable. Priorities lie between 1 and 99999 after parsing, so subtracting
        // them cannot overflow.
        List<SynchronizerAttr> sortedSynchronizers = Lists.newArrayList(synchronizers);

        sortedSynchronizers.sort((o1, o2) -> o1.getPriority() - o2.getPriority());
        return sortedSynchronizers;
    }

    /**
     * Same collection and filtering as the synchronizer lookup, but with no null guard on the file
     * and no sorting of the result.
     */
    private Collection<DependentComputerAttr> getAppliableDependentComputerAttrs(IFile source)
    {
        initialize();

        Collection<DependentComputerAttr> computerAttrs = Sets.newLinkedHashSet();
        String name = source.getName();
        Collection<DependentComputerAttr> named = name == null ? null : computerFileNames.get(name);
        if (named != null && !named.isEmpty())
        {
            computerAttrs.addAll(named);
        }

        String fileExt = source.getFileExtension();
        Collection<DependentComputerAttr> extensions = fileExt == null ? null : computerFileExtensions.get(fileExt);

        if (extensions != null && !extensions.isEmpty())
        {
            computerAttrs.addAll(extensions);
        }

        Collection<DependentComputerAttr> emptyExtensions = computerFileExtensions.get(EMPTY_FILE_EXTENSION);
        if (emptyExtensions != null && !emptyExtensions.isEmpty())
        {
            computerAttrs.addAll(emptyExtensions);
        }

        IProject project = source.getProject();
        Iterator<DependentComputerAttr> iterator = computerAttrs.iterator();
        check: while (iterator.hasNext())
        {
            DependentComputerAttr computerAttr = iterator.next();
            // Define project
            if (!isValidProjectNature(project, computerAttr.getNatureIds()))
            {
                iterator.remove();
                continue check;
            }

            // Define path
            if (!isValidPath(source.getProjectRelativePath(), computerAttr.getPathPatterns()))
            {
                iterator.remove();
                continue check;
            }
        }

        // The linked set keeps the order name matches, extension matches, catch-all.
        return computerAttrs;
    }

    /**
     * Accepts when the path is empty or no patterns are declared. Otherwise the whole
     * project-relative path string must match at least one pattern. Example: pattern "src/.*"
     * accepts "src/a.bsl" but rejects "lib/src/a.bsl", because matches() anchors both ends.
     */
    private boolean isValidPath(IPath path, Pattern[] patterns)
    {
        // Define path
        if (!path.equals(Path.EMPTY) && patterns.length != 0)
        {
            // The loop either breaks on the first match, continues while patterns remain, or
            // returns false when the last pattern fails.
            checkPath: for (int i = 0; i < patterns.length; i++)
            {
                Pattern pattern = patterns[i];
                if (pattern.matcher(path.toString()).matches())
                {
                    break checkPath;
                }
                else if (i < patterns.length - 1)
                {
                    // Keep searching the remaining patterns
                    continue checkPath;
                }
                else
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A closed or missing project rejects every record, even one with no nature restriction.
     * Otherwise the record applies when it lists no natures or the project has any one of them.
     */
    private boolean isValidProjectNature(IProject project, String[] natureIds)
    {
        if (!project.isAccessible())
        {
            return false;
        }

        if (natureIds.length == 0)
        {
            return true;
        }

        // Tries the natures in declared order and returns true at the first one the project has.
        // Example: natures [A, B] on a project with only B skips A and accepts at B.
        checkNatures: for (int i = 0; i < natureIds.length; i++)
        {
            String natureId = natureIds[i];
            try
            {
                if (!project.hasNature(natureId))
                {
                    continue checkNatures;
                }
            }
            catch (CoreException e)
            {
                // A failing nature query rejects the record outright, and the natures after it are
                // not tried.
                SyncPlugin.logError(e);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Double-checked lazy initialization: the unlocked check keeps later calls cheap, and the
     * locked check stops a second thread from rebuilding the maps.
     */
    private void initialize()
    {
        if (!initialized)
        {
            synchronized (lock)
            {
                if (!initialized)
                {
                    // Maps are created before loading, so they already exist when the registry
                    // lists are walked below.
                    synchronizerFileNames = Maps.newConcurrentMap();
                    synchronizerFileExtensions = Maps.newConcurrentMap();
                    computerFileNames = Maps.newConcurrentMap();
                    computerFileExtensions = Maps.newConcurrentMap();

                    // Fills synchronizerRegistry and computerRegistry, which the two loops below
                    // read.
                    loadExtentionPointAttributes();

                    for (SynchronizerAttr attr : synchronizerRegistry)
                    {
                        String[] names = attr.getFileNames();
                        for (int i = 0; i < names.length; i++)
                        {
                            String name = names[i];
                            if (StringUtils.isNotEmpty(name))
                            {
                                // One record may be filed under several names. Empty names are not
                                // indexed.
                                synchronizerFileNames.computeIfAbsent(name, k -> Sets.newConcurrentHashSet()).add(attr);
                            }
                        }
                        // Extensions are read only when no file names were declared, so a record
                        // declaring both is found by name alone.
                        if (names.length == 0)
                        {
                            String[] extentions = attr.getFileExtentions();
                            for (int i = 0; i < extentions.length; i++)
                            {
                                String extension = extentions[i];
                                if (StringUtils.isNotEmpty(extension))
                                {
                                    synchronizerFileExtensions.computeIfAbsent(extension, k -> Sets.newConcurrentHashSet()).add(attr);
                                }
                            }
                            // A record with neither names nor extensions goes under the catch-all
                            // key and becomes a candidate for every file.
                            if (extentions.length == 0)
                            {
                                synchronizerFileExtensions.computeIfAbsent(EMPTY_FILE_EXTENSION, k -> Sets.newConcurrentHashSet()).add(attr);
                            }
                        }
                    }

                    for (DependentComputerAttr attr : computerRegistry)
                    {
                        String[] names = attr.getFileNames();
                        for (int i = 0; i < names.length; i++)
                        {
                            String name = names[i];
                            if (StringUtils.isNotEmpty(name))
                            {
                                computerFileNames.computeIfAbsent(name, k -> Sets.newConcurrentHashSet()).add(attr);
                            }
                        }
                        if (names.length == 0)
                        {
                            String[] extentions = attr.getFileExtentions();
                            for (int i = 0; i < extentions.length; i++)
                            {
                                String extension = extentions[i];
                                if (StringUtils.isNotEmpty(extension))
                                {
                                    computerFileExtensions.computeIfAbsent(extension, k -> Sets.newConcurrentHashSet()).add(attr);
                                }
                            }
                            if (extentions.length == 0)
                            {
                                computerFileExtensions.computeIfAbsent(EMPTY_FILE_EXTENSION, k -> Sets.newConcurrentHashSet()).add(attr);
                            }
                        }
                    }

                    // Set last so that a thread passing the unlocked check finds fully populated
                    // maps.
                    initialized = true;
                }
            }
        }
    }

    /**
     * Sorts elements into three groups by element name and ignores any other element. Invalid
     * entries come back as null from the loaders and are not added.
     */
    private void loadExtentionPointAttributes()
    {
        List<SynchronizerAttr> synchronizers = Lists.newArrayList();
        List<DependentComputerAttr> computers = Lists.newArrayList();
        List<IConfigurationElement> synchronizerExtensions = Lists.newArrayList();

        IConfigurationElement[] configurationElements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID);
        extensionPointCheck: for (int i = 0; i < configurationElements.length; i++)
        {
            IConfigurationElement configurationElement = configurationElements[i];
            String elementName = configurationElement.getName();
            if (elementName.equals(ATT_SYNCHRONIZER_ELEMENTS))
            {
                SynchronizerAttr attr = loadSynchronizerAttr(configurationElement);
                if (attr != null)
                {
                    synchronizers.add(attr);
                }
                continue extensionPointCheck;
            }

            if (elementName.equals(ATT_SYNCHRONIZER_EXTENSION_ELEMENTS))
            {
                synchronizerExtensions.add(configurationElement);
                continue extensionPointCheck;
            }

            if (elementName.equals(ATT_DEPENDENT_COMPUTER_ELEMENTS))
            {
                DependentComputerAttr attr = loadComputerAttr(configurationElement);
                if (attr != null)
                {
                    computers.add(attr);
                }
                continue extensionPointCheck;
            }
        }

        // Extensions are resolved only after the whole element array is read, so a base
        // synchronizer can come after its extensions in the registry.
        loadSynchronizerExtensions(synchronizerExtensions, synchronizers);

        // Extension records were appended at the end, so this sort merges them into priority order
        // with the base records.
        synchronizers.sort((o1, o2) -> o1.getPriority() - o2.getPriority());

        // Set registry data
        this.synchronizerRegistry = synchronizers;
        // Computers keep the order in which the registry returned their elements.
        this.computerRegistry = computers;
    }

    /**
     * Builds a record for each extension element that reuses a base synchronizer's configuration
     * element and id but has its own priority, file filters, natures and path patterns. The
     * instance it creates is therefore of the base synchronizer's class.
     */
    private void loadSynchronizerExtensions(List<IConfigurationElement> synchronizerExtensions, List<SynchronizerAttr> synchronizers)
    {
        // Built only from the base records present when this method starts, so an extension can
        // refer to a base synchronizer but not to another extension.
        Map<String, IConfigurationElement> sources = synchronizers.stream()
                .collect(Collectors.toMap(
                        SynchronizerAttr::getId,
                        s -> s.configurationElement));

        for (IConfigurationElement configurationElement : synchronizerExtensions)
        {
            try
            {
                String id = configurationElement.getAttribute(ATT_ID);
                // An extension whose id names no loaded base synchronizer is logged as a warning
                // and skipped; the other extensions are still processed.
                IConfigurationElement sourceElement = sources.get(id);
                if (sourceElement == null)
                {
                    SyncPlugin.log(SyncPlugin.createWarningStatus(
                        MessageFormat.format(Messages.SynchronizerRegistryImpl_Cannot_load_ResourceSynchronizer_extension_configuration_because_synchronizer_id_not_found, id)));
                    continue;
                }
                
                // A missing or non-numeric priority makes parseInt throw NumberFormatException,
                // which skips this entry through the catch below.
                int priority = Integer.parseInt(configurationElement.getAttribute(ATT_PRIORITY));
                // Caps the value at 99999; then zero and negative values fall back to
                // DEFAULT_PRIORITY. Example: "150000" becomes 99999 and "-3" becomes
                // DEFAULT_PRIORITY.
                priority = Math.min(priority, 99999);
                if (priority < 1)
                {
                    priority = DEFAULT_PRIORITY;
                }

                String fileExtention = configurationElement.getAttribute(ATT_FILE_EXTENSION);
                String[] fileExtensions = new String[0];
                if (fileExtention != null)
                {
                    // Comma-separated list with no trimming. Example: "bsl,txt" gives ["bsl",
                    // "txt"], while "bsl, txt" gives ["bsl", " txt"].
                    fileExtensions = fileExtention.split(","); //$NON-NLS-1$
                }
                String fileName = configurationElement.getAttribute(ATT_FILE_NAME);
                String[] fileNames = new String[0];
                if (fileName != null)
                {
                    fileNames = fileName.split(","); //$NON-NLS-1$
                }

                List<Pattern> patterns = Lists.newArrayList();
                IConfigurationElement[] pathPatternElements = configurationElement.getChildren(ATT_PATH_PATTERN_ELEMENTS);
                for (int j = 0; j < pathPatternElements.length; j++)
                {
                    IConfigurationElement pathPatternElement = pathPatternElements[j];
                    // An invalid regular expression throws PatternSyntaxException, which drops the
                    // whole entry instead of only this pattern.
                    Pattern pathPattern = Pattern.compile(pathPatternElement.getAttribute(ATT_PATH_PATTERN));
                    patterns.add(pathPattern);
                }

                List<String> natureIds = Lists.newArrayList();
                IConfigurationElement[] natureElements = configurationElement.getChildren(ATT_PROJECT_NATURE_ELEMENTS);
                for (int j = 0; j < natureElements.length; j++)
                {
                    IConfigurationElement natureElement = natureElements[j];
                    String natureId = natureElement.getAttribute(ATT_ID);
                    natureIds.add(natureId);
                }

                // The base element is stored instead of this extension element, so getSynchronizer
                // instantiates the base class.
                SynchronizerAttr syncConfig = new SynchronizerAttr(
                        id,
                        sourceElement,
                        priority,
                        fileExtensions,
                        fileNames,
                        natureIds.toArray(new String[0]),
                        patterns.toArray(new Pattern[0]));

                synchronizers.add(syncConfig);
            }
            catch (NumberFormatException | InvalidRegistryObjectException | PatternSyntaxException e)
            {
                // Skip synchronizer add
                SyncPlugin.logError(e);
                // A failing entry is logged and skipped; the remaining extensions are still
                // loaded.
                continue;
            }
        }
    }
    
    /**
     * Returns null for an element whose class attribute is blank, or when its priority, patterns
     * or registry access fail; in the second case the error is logged first.
     */
    private SynchronizerAttr loadSynchronizerAttr(IConfigurationElement configurationElement)
    {
        String className = configurationElement.getAttribute(ATT_CLASS);
        if (StringUtils.isBlank(className))
        {
            return null;
        }

        try
        {
            String id = configurationElement.getAttribute(ATT_ID);
            // Parsing and clamping match loadSynchronizerExtensions: above 99999 becomes 99999,
            // below 1 becomes DEFAULT_PRIORITY, and an unparsable or missing value rejects the
            // element.
            int priority = Integer.parseInt(configurationElement.getAttribute(ATT_PRIORITY));
            priority = Math.min(priority, 99999);
            if (priority < 1)
            {
                priority = DEFAULT_PRIORITY;
            }

            String fileExtention = configurationElement.getAttribute(ATT_FILE_EXTENSION);
            String[] fileExtensions = new String[0];
            if (fileExtention != null)
            {
                fileExtensions = fileExtention.split(","); //$NON-NLS-1$
            }
            String fileName = configurationElement.getAttribute(ATT_FILE_NAME);
            String[] fileNames = new String[0];
            if (fileName != null)
            {
                fileNames = fileName.split(","); //$NON-NLS-1$
            }

            List<Pattern> patterns = Lists.newArrayList();
            IConfigurationElement[] pathPatternElements = configurationElement.getChildren(ATT_PATH_PATTERN_ELEMENTS);
            for (int j = 0; j < pathPatternElements.length; j++)
            {
                IConfigurationElement pathPatternElement = pathPatternElements[j];
                Pattern pathPattern = Pattern.compile(pathPatternElement.getAttribute(ATT_PATH_PATTERN));
                patterns.add(pathPattern);
            }

            List<String> natureIds = Lists.newArrayList();
            IConfigurationElement[] natureElements = configurationElement.getChildren(ATT_PROJECT_NATURE_ELEMENTS);
            for (int j = 0; j < natureElements.length; j++)
            {
                IConfigurationElement natureElement = natureElements[j];
                String natureId = natureElement.getAttribute(ATT_ID);
                natureIds.add(natureId);
            }

            // The class is not loaded here; the record keeps the element so that getSynchronizer
            // can instantiate it on first demand.
            return new SynchronizerAttr(
                    id,
                    configurationElement,
                    priority,
                    fileExtensions,
                    fileNames,
                    natureIds.toArray(new String[0]),
                    patterns.toArray(new Pattern[0]));

        }
        catch (NumberFormatException | InvalidRegistryObjectException | PatternSyntaxException e)
        {
            // Skip synchronizer add
            SyncPlugin.logError(e);
            return null;
        }
    }

    /**
     * Same parsing as loadSynchronizerAttr except that computers have no id and no priority, so
     * NumberFormatException is not among the caught exceptions.
     */
    private DependentComputerAttr loadComputerAttr(IConfigurationElement configurationElement)
    {
        String className = configurationElement.getAttribute(ATT_CLASS);
        if (StringUtils.isBlank(className))
        {
            return null;
        }

        try
        {
            // Both lists are split on commas without trimming, as for synchronizers.
            String fileExtention = configurationElement.getAttribute(ATT_FILE_EXTENSION);
            String[] fileExtensions = new String[0];
            if (fileExtention != null)
            {
                fileExtensions = fileExtention.split(","); //$NON-NLS-1$
            }
            String fileName = configurationElement.getAttribute(ATT_FILE_NAME);
            String[] fileNames = new String[0];
            if (fileName != null)
            {
                fileNames = fileName.split(","); //$NON-NLS-1$
            }

            List<Pattern> patterns = Lists.newArrayList();
            IConfigurationElement[] pathPatternElements = configurationElement.getChildren(ATT_PATH_PATTERN_ELEMENTS);
            for (int j = 0; j < pathPatternElements.length; j++)
            {
                IConfigurationElement pathPatternElement = pathPatternElements[j];
                Pattern pathPattern = Pattern.compile(pathPatternElement.getAttribute(ATT_PATH_PATTERN));
                patterns.add(pathPattern);
            }

            List<String> natureIds = Lists.newArrayList();
            IConfigurationElement[] natureElements = configurationElement.getChildren(ATT_PROJECT_NATURE_ELEMENTS);
            for (int j = 0; j < natureElements.length; j++)
            {
                IConfigurationElement natureElement = natureElements[j];
                String natureId = natureElement.getAttribute(ATT_ID);
                natureIds.add(natureId);
            }

            return new DependentComputerAttr(
                    configurationElement,
                    fileExtensions,
                    fileNames,
                    natureIds.toArray(new String[0]),
                    patterns.toArray(new Pattern[0]));
        }
        catch (InvalidRegistryObjectException | PatternSyntaxException e)
        {
            // Skip computer add
            SyncPlugin.logError(e);
            return null;
        }
    }

    /**
     * Parsed configuration of one synchronizer element or synchronizer extension element, plus its
     * lazily created synchronizer; the arrays are shared with the registry indexes and are not
     * copied.
     */
    private static final class SynchronizerAttr
    {

        /**
         * Records that creation has been attempted, so a failed creation is not retried.
         */
        private volatile boolean synchronizerInitialized;
        private ResourceSynchronizer synchronizer;

        private final String id;
        private final IConfigurationElement configurationElement;
        private final int priority;
        private final String[] fileExtentions;
        private final String[] fileNames;
        private final String[] natureIds;
        private final Pattern[] pathPatterns;

        public SynchronizerAttr(
                String id,
                IConfigurationElement configurationElement,
                int priority,
                String[] fileExtentions,
                String[] fileNames,
                String[] natureIds,
                Pattern[] pathPatterns)
        {
            super();
            this.id = id;
            this.configurationElement = configurationElement;
            this.priority = priority;
            this.fileExtentions = fileExtentions;
            this.fileNames = fileNames;
            this.natureIds = natureIds;
            this.pathPatterns = pathPatterns;
        }

        public String getId()
        {
            return id;
        }

        /**
         * Synchronized so that concurrent callers share one instance per record. The flag is set
         * before the attempt, so after a CoreException every later call returns null and callers
         * skip the record.
         */
        public synchronized ResourceSynchronizer getSynchronizer()
        {
            if (synchronizer == null && !synchronizerInitialized)
            {
                synchronizerInitialized = true;
                try
                {
                    // Reads the class attribute of the stored element; for an extension record
                    // this is the base synchronizer's element.
                    synchronizer = (ResourceSynchronizer)configurationElement.createExecutableExtension(ATT_CLASS);
                }
                catch (CoreException e)
                {
                    SyncPlugin.logError(e);
                }
            }

            return synchronizer;
        }

        public int getPriority()
        {
            return priority;
        }

        public String[] getFileExtentions()
        {
            return fileExtentions;
        }

        public String[] getFileNames()
        {
            return fileNames;
        }

        public String[] getNatureIds()
        {
            return natureIds;
        }

        public Pattern[] getPathPatterns()
        {
            return pathPatterns;
        }

    }

    /**
     * Parsed configuration of one dependent computer element, with the same lazy creation scheme
     * as SynchronizerAttr but with no id and no priority.
     */
    private static final class DependentComputerAttr
    {

        private volatile boolean computerInitialized;
        private DependentContentComputer computer;

        private final IConfigurationElement configurationElement;
        private final String[] fileExtentions;
        private final String[] fileNames;
        private final String[] natureIds;
        private final Pattern[] pathPatterns;

        public DependentComputerAttr(
                IConfigurationElement configurationElement,
                String[] fileExtentions,
                String[] fileNames,
                String[] natureIds,
                Pattern[] pathPatterns)
        {
            super();
            this.configurationElement = configurationElement;
            this.fileExtentions = fileExtentions;
            this.fileNames = fileNames;
            this.natureIds = natureIds;
            this.pathPatterns = pathPatterns;
        }

        /**
         * Created at most once per record. A CoreException is logged and leaves null for all later
         * calls, which the registry methods filter out.
         */
        public synchronized DependentContentComputer getComputer()
        {
            if (computer == null && !computerInitialized)
            {
                computerInitialized = true;
                try
                {
                    computer = (DependentContentComputer)configurationElement.createExecutableExtension(ATT_CLASS);
                }
                catch (CoreException e)
                {
                    SyncPlugin.logError(e);
                }
            }

            return computer;
        }

        public String[] getFileExtentions()
        {
            return fileExtentions;
        }

        public String[] getFileNames()
        {
            return fileNames;
        }

        public String[] getNatureIds()
        {
            return natureIds;
        }

        public Pattern[] getPathPatterns()
        {
            return pathPatterns;
        }

    }

}
