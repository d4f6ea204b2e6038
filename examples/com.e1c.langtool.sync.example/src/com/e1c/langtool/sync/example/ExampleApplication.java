/*
 * Drives the sync service end to end from the command line. It turns off autobuilding, takes
 * SynchronizationService from the OSGi registry and sets up the source project with two natures,
 * the synchronization builder and a persistent property naming the translated project. fill
 * mirrors each folder into the source. files lists a project's files in a stable order for
 * printing. The workspace is saved once, after the last folder.
 */
package com.e1c.langtool.sync.example;

import com.e1c.langtool.sync.SynchronizationBuilder;
import com.e1c.langtool.sync.SynchronizationService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import stubs.host.services.TranslatingProjectManager;

/**
 * For each folder named on the command line in turn: makes the source project hold exactly that
 * folder's files, builds it, prints the translated project's state, synchronizes it through the
 * SynchronizationService published in OSGi and prints the status, the state and the translated
 * files with their text.
 */
public class ExampleApplication
    implements IApplication
{
    private static final String SOURCE = "source"; //$NON-NLS-1$

    private static final String TRANSLATION = "translation"; //$NON-NLS-1$

    @Override
    public Object start(IApplicationContext context) throws Exception
    {
        // Each argument names one folder, and the folders are taken in order.
        String[] folders = (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // Builds run when this application asks for them, not in the background.
        IWorkspaceDescription description = workspace.getDescription();
        description.setAutoBuilding(false);
        workspace.setDescription(description);

        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        // The sync bundle publishes this service in its start, so that bundle must have started
        // before this line runs.
        SynchronizationService service =
            bundleContext.getService(bundleContext.getServiceReference(SynchronizationService.class));
        // The translated project is only a handle here; it need not exist until synchronization
        // creates it.
        IProject source = createSource(workspace.getRoot().getProject(SOURCE));
        IProject translation = workspace.getRoot().getProject(TRANSLATION);
        // Relative folders are taken from where the start command was given.
        Path base = Paths.get(System.getProperty("example.cwd", "")).toAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$

        for (String folder : folders)
        {
            // For example, base /w/run and folder ../data give /w/data; an absolute folder
            // replaces base entirely.
            Path path = base.resolve(folder).normalize();
            System.out.println("== " + path); //$NON-NLS-1$
            // fill writes only changed files, so the incremental build sees just the additions,
            // edits and deletions since the previous folder.
            fill(source, path);
            // Autobuilding is off, so this explicit build is what runs the synchronization builder
            // on the source.
            source.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, new NullProgressMonitor());
            // Printed before synchronize, to show what the build alone left.
            System.out.println("state after build: " + service.getState(translation)); //$NON-NLS-1$
            // The manager is asked for the translated project, not the source.
            IStatus status = service.getSynchronizationManager(translation).synchronize(new NullProgressMonitor());
            System.out.println("status: " + status.getMessage()); //$NON-NLS-1$
            System.out.println("state after sync: " + service.getState(translation)); //$NON-NLS-1$
            // files gives an empty list while the translated project is not accessible.
            for (IFile file : files(translation))
            {
                System.out.println(file.getFullPath() + ": " + UpperCaseSynchronizer.read(file).stripTrailing()); //$NON-NLS-1$
            }
        }
        workspace.save(true, new NullProgressMonitor());
        return IApplication.EXIT_OK;
    }

    @Override
    public void stop()
    {
        // runs to its end
    }

    /**
     * Runs on every start, so an existing source gets its natures, build spec and property set
     * again; setNatureIds replaces any natures it had.
     */
    private static IProject createSource(IProject source) throws CoreException
    {
        if (!source.exists())
        {
            source.create(null);
        }
        source.open(null);
        IProjectDescription description = source.getDescription();
        // The translating nature is what the project model checks for in isTranslating;
        // ExampleNature is the nature the session factory is contributed for.
        description.setNatureIds(new String[] { TranslatingProjectManager.TRANSLATING_NATURE, ExampleNature.ID });
        ICommand builder = description.newCommand();
        builder.setBuilderName(SynchronizationBuilder.BUILDER_ID);
        // The build spec holds only the synchronization builder and replaces any builders the
        // project had.
        description.setBuildSpec(new ICommand[] { builder });
        source.setDescription(description, null);
        // The project model reads this property as comma-separated names of translated projects;
        // here it holds a single name.
        source.setPersistentProperty(TranslatingProjectManager.TRANSLATED_PROJECTS, TRANSLATION);
        return source;
    }

    /**
     * Writes the folder's files that are new or differ, and deletes the source's other files.
     */
    private static void fill(IProject source, Path folder) throws IOException, CoreException
    {
        // kept collects each handle that is written or checked, so that the second loop deletes
        // only files absent from the folder.
        Set<IFile> kept = new HashSet<>();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder))
        {
            // Only regular files are taken: write creates source folders as needed, and nothing
            // here deletes them, even when they are left empty.
            paths = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path path : paths)
        {
            // The path relative to the folder becomes project-relative; for folder /d and file
            // /d/a/b.txt it is a/b.txt.
            IFile file = source.getFile(folder.relativize(path).toString());
            String text = Files.readString(path, StandardCharsets.UTF_8);
            // Unchanged files are not rewritten, so the build does not see them as changed.
            if (!file.exists() || !text.equals(UpperCaseSynchronizer.read(file)))
            {
                UpperCaseSynchronizer.write(file, text, null);
            }
            kept.add(file);
        }
        // files skips .project and .settings, so the project's metadata is never deleted.
        for (IFile file : files(source))
        {
            if (!kept.contains(file))
            {
                file.delete(true, null);
            }
        }
    }

    /**
     * The project's files but its metadata, by path.
     */
    private static List<IFile> files(IProject project) throws CoreException
    {
        List<IFile> files = new ArrayList<>();
        if (project.isAccessible())
        {
            // Returning false stops the visit below .project and .settings; returning true
            // descends into folders.
            project.accept(resource -> {
                if (Arrays.asList(".project", ".settings").contains(resource.getName())) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    return false;
                }
                if (resource.getType() == IResource.FILE)
                {
                    files.add((IFile)resource);
                }
                return true;
            });
        }
        // Sorted by the full path string so the printed order is stable; the comparison is
        // case-sensitive, so /translation/B.txt comes before /translation/a.txt.
        files.sort((a, b) -> a.getFullPath().toString().compareTo(b.getFullPath().toString()));
        return files;
    }
}
