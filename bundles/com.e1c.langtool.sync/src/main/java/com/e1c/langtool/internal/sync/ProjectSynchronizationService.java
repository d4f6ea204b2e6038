/*
 * Tracks synchronization state for translated projects and runs their synchronization as Eclipse
 * jobs on a thread pool, which is sized by host resource permissions. Managers are created lazily
 * and cached in three concurrent maps: sync managers and change managers keyed by translated
 * project, and source change managers keyed by source project. activate must run first, because it
 * builds the pool and registers the workspace listeners; deactivate removes the listeners, stops
 * the pool and disposes the cached managers. File changes in a source project are marked on its
 * source change manager, closing or deleting a project drops its related managers, and under AUTO
 * strategy change-manager events start new sync jobs. The sync strategy for each source and
 * translated pair is stored as a boolean in plugin preferences.
 */
package com.e1c.langtool.internal.sync;

import com._1c.g5.resourcemanagement.ActivityDemandsDefaultAdapter;
import com._1c.g5.resourcemanagement.ActivityResourcePermissions;
import com._1c.g5.resourcemanagement.IActivityDemandsDefinition;
import com._1c.g5.resourcemanagement.IHostResourceManagementHandle;
import com._1c.g5.resourcemanagement.IHostResourceManagerListener;
import com._1c.g5.resourcemanagement.IResourcePlan;
import com._1c.g5.resourcemanagement.SystemLoadState;
import com._1c.g5.v8.dt.core.platform.management.IDtHostResourceManager;
import com.e1c.langtool.internal.sync.change.InMemoryChangeManagerProxy;
import com.e1c.langtool.internal.sync.change.SourceChangeManagerWrapper;
import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatedProjectManager;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.sync.EqualityState;
import com.e1c.langtool.sync.StateChangeListener;
import com.e1c.langtool.sync.SyncStrategy;
import com.e1c.langtool.sync.SynchronizableProject;
import com.e1c.langtool.sync.SynchronizationManager;
import com.e1c.langtool.sync.change.ChangeManager;
import com.e1c.langtool.sync.change.PostChangeListener;
import com.e1c.langtool.sync.change.SourceChangeManager;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/*
 * FIXME: по-хорошему этот класс должен заниматсья только синхронизацией проектов,
 * но в нем изначально не много накручено кривых подписок на событие
 */

@Singleton
public class ProjectSynchronizationService
    implements InternalSynchronizationService
{

    /**
     * Delay in milliseconds for jobs started by change events or by an AUTO job rescheduling
     * itself. While such a job waits, startSync returns it instead of queuing another one.
     */
    private static final long AUTO_SYNC_JOB_DELAY = 2000;

    /**
     * Delay in milliseconds used by the public startSync methods.
     */
    private static final long DEFAULT_SYNC_JOB_DELAY = 500;

    private static final String SYNC_STRATEGY_KEY = "syncStrategy";

    private static final String SYNC_PROJECT_ACTIVITY = "SYNC_PROJECT";

    /**
     * Optional cap read from the coreLimit system property. It is null when the property is
     * missing or cannot be parsed as an integer; then only the processor count and
     * MAX_EFFECTIVE_THREADS bound the pool.
     */
    static final Integer EXTERNAL_CORE_LIMIT = Integer.getInteger("coreLimit");

    /**
     * Upper bound on pool threads, applied both at activation and in the resource plan's
     * permissions.
     */
    private static final int MAX_EFFECTIVE_THREADS = 8;

    @Inject
    private ITranslatedProjectManager translatedProjectManager;

    @Inject
    private ITranslatingProjectManager translatingProjectManager;

    @Inject
    private IDtHostResourceManager hostResourceManager;

    /**
     * Monitor held by activate while it builds the pool and registers the listeners.
     */
    private Object lock = new Object();

    /**
     * Listeners registered through addStateChangeListener, kept here so that every sync manager
     * created later gets them too.
     */
    private ListenerList<StateChangeListener> stateChangeListeners = new ListenerList<>();

    /**
     * Sync managers keyed by translated project, created on demand by getState and
     * getSynchronizationManager.
     */
    private final Map<IProject, SynchronizationManager> syncManagers = new ConcurrentHashMap<>();

    /**
     * Change managers keyed by translated project; the one for a project is disposed when that
     * project closes or is deleted.
     */
    private final Map<IProject, ChangeManager> changeManagers = new ConcurrentHashMap<>();

    /**
     * Source change managers keyed by source project; the content listener's delta visitor marks
     * changed files on them.
     */
    private final Map<IProject, SourceChangeManager> sourceChangeManagers = new ConcurrentHashMap<>();

    /**
     * Null until activate runs, so getSyncPool returns null before activation.
     */
    private ThreadPoolExecutor syncPool;

    private IResourceChangeListener projectChangeListener = new ProjectChangeListener();

    private IResourceChangeListener contentChangeListener = new ContentChangeListerer();

    /**
     * Restarts sync for the translated project whose change manager fired the event, but only
     * under AUTO strategy. SyncJob attaches this listener once an AUTO sync leaves nothing
     * pending.
     */
    private final PostChangeListener syncJobSchedulerListener = event -> {
        // Cleared events are ignored, so clearing a change manager never starts a sync.
        if (event.getType().equals(PostChangeListener.ChangeEventType.Cleared)) // TODO: проверить, что добавленные в менеджер свойств изменения тоже валидировать
        {
            return;
        }

        // Events carry the manager and not its project, so the project is found by a linear scan
        // comparing managers with equals.
        changeManagers.forEach( (project, manager) -> {
            if (manager.equals(event.getManager())
                && getSynchronizationManager(project).getSyncStrategy().equals(SyncStrategy.AUTO))
            {
                // If a job for the same manager is already scheduled, startSync returns it, so
                // repeated events during the delay do not stack up jobs.
                startSync(project, AUTO_SYNC_JOB_DELAY);
            }
        });
    };

    public void activate()
    {
        synchronized (lock)
        {
            // The pool size is the smallest of the processor count, 8 and coreLimit, but at least
            // 1. For example, 16 processors with coreLimit=4 give 4, and coreLimit=0 gives 1.
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            availableProcessors = Math.min(availableProcessors, MAX_EFFECTIVE_THREADS);
            if (EXTERNAL_CORE_LIMIT != null)
            {
                availableProcessors = Math.min(EXTERNAL_CORE_LIMIT, availableProcessors);
            }

            if (availableProcessors <= 0)
            {
                availableProcessors = 1;
            }

            // Fixed-size pool with an unbounded queue: tasks beyond the thread count wait instead
            // of being rejected. Threads are named with a counter starting at 1.
            syncPool = new ThreadPoolExecutor(availableProcessors, availableProcessors, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    AtomicInteger index = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r)
                    {
                        Thread t = new Thread(r);
                        t.setName("LT-Project-synchronizer " + index.incrementAndGet());
                        return t;
                    }
                });

            // The plan tells the host resource manager how many cores the SYNC_PROJECT activity
            // wants; the listener below applies the cores it grants.
            IHostResourceManagementHandle hostResourceManagementHandle =
                hostResourceManager.registerResourcePlan(new ResourcePlan());

            hostResourceManagementHandle.addListener(new IHostResourceManagerListener()
            {
                // Synchronized on the listener, so two permission updates cannot interleave their
                // reads and resizes of the pool.
                @Override
                public synchronized void permissionsChanged(String activityName,
                    ActivityResourcePermissions updatedPermissions)
                {
                    int newCores = updatedPermissions.getCores();
                    int currentCores = syncPool.getCorePoolSize();

                    // Order matters because ThreadPoolExecutor rejects a core size above the
                    // maximum. Shrinking therefore lowers the core size first, and growing raises
                    // the maximum first. An equal count leaves the pool unchanged.
                    if (newCores < currentCores)
                    {
                        syncPool.setCorePoolSize(newCores);
                        syncPool.setMaximumPoolSize(newCores);
                    }
                    else if (newCores > currentCores)
                    {
                        syncPool.setMaximumPoolSize(newCores);
                        syncPool.setCorePoolSize(newCores);
                    }
                }
            });

            hostResourceManagementHandle.startActivity(SYNC_PROJECT_ACTIVITY);

            // Close and delete events arrive while the project still exists, so its managers can
            // be disposed first. Content events arrive after each workspace change completes.
            ResourcesPlugin.getWorkspace().addResourceChangeListener(projectChangeListener,
                IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
            ResourcesPlugin.getWorkspace().addResourceChangeListener(contentChangeListener,
                IResourceChangeEvent.POST_CHANGE);
        }
    }

    public void deactivate()
    {
        // ResourcesPlugin.getWorkspace throws IllegalStateException once the workspace is closed,
        // so that failure is swallowed here during shutdown.
        try
        {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(projectChangeListener);
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(contentChangeListener);
        }
        catch (IllegalStateException e)
        {
            // may be ignored
        }

        if (syncPool != null)
        {
            // shutdown lets queued tasks finish but accepts no new ones. The wait is capped at 100
            // ms, so deactivation does not block on long syncs.
            syncPool.shutdown();
            try
            {
                syncPool.awaitTermination(100, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                SyncPlugin.logError(e); //Reason for interrupt uncertain 
            }
        }

        // Source change managers are disposed before change managers, and then all three caches
        // are emptied.
        for (Entry<IProject, SourceChangeManager> entry : sourceChangeManagers.entrySet())
        {
            entry.getValue().dispose();
        }

        for (Entry<IProject, ChangeManager> entry : changeManagers.entrySet())
        {
            entry.getValue().dispose();
        }

        syncManagers.clear();
        changeManagers.clear();
        sourceChangeManagers.clear();
    }

    @Override
    public EqualityState getState(IProject project)
    {
        // Creates the manager on first query without the staleness check that
        // getSynchronizationManager performs. createSyncManager throws IllegalArgumentException
        // when the source project is not synchronizable.
        Assert.isNotNull(project);
        SynchronizationManager manager = syncManagers.computeIfAbsent(project, p -> createSyncManager(p));
        return manager.getEqualityState();
    }

    @Override
    public EqualityState getState(ITranslatedProject project)
    {
        // A null project reports NOT_CREATED instead of failing.
        return project == null ? EqualityState.NOT_CREATED : getState(project.getProject());
    }

    @Override
    public void addStateChangeListener(StateChangeListener listener)
    {
        // The listener is added to every cached manager and to the stored list, so managers
        // created later by createSyncManager receive it as well.
        stateChangeListeners.add(listener);
        for (Iterator<Entry<IProject, SynchronizationManager>> iterator =
            syncManagers.entrySet().iterator(); iterator.hasNext();)
        {
            Entry<IProject, SynchronizationManager> entry = iterator.next();
            entry.getValue().addStateChangeListener(listener);
        }
    }

    @Override
    public void removeStateChangeListener(StateChangeListener listener)
    {
        // The listener is removed from the list and from every cached manager; managers already
        // dropped from the cache are not reached.
        stateChangeListeners.remove(listener);
        for (Iterator<Entry<IProject, SynchronizationManager>> iterator =
            syncManagers.entrySet().iterator(); iterator.hasNext();)
        {
            Entry<IProject, SynchronizationManager> entry = iterator.next();
            entry.getValue().removeStateChangeListener(listener);
        }
    }

    @Override
    public void syncAllProjects(IProgressMonitor monitor)
    {
        // Runs in the caller's thread, with one monitor tick per project. Before each sync it
        // waits for that manager's job, so the sync does not overlap the job it waited for.
        Collection<ITranslatedProject> allProjects = getAllTranslatedProjects();
        SubMonitor subMonitor = SubMonitor.convert(monitor, allProjects.size());
        for (ITranslatedProject project : allProjects)
        {
            SynchronizationManager manager = getSynchronizationManager(project);
            try
            {
                // SyncJob.belongsTo matches its manager as family, so join waits for that
                // project's running or scheduled sync job.
                Job.getJobManager().join(manager, monitor);
            }
            catch (OperationCanceledException e)
            {
                // Cancelling through the monitor stops the whole loop, and later projects stay
                // unsynchronized.
                return;
            }
            catch (InterruptedException e)
            {
                // After logging and cancelling the monitor, the interrupt flag is restored so
                // callers further up still see the interrupt.
                SyncPlugin.logError(e);
                monitor.setCanceled(true);
                Thread.currentThread().interrupt();
                return;
            }

            manager.synchronize(subMonitor.newChild(1));

        }
    }

    @Override
    public void startSyncAllProjects()
    {
        // Schedules one job per synchronizing translated project with the default delay, and
        // returns without waiting for them.
        Collection<ITranslatedProject> allProjects = getAllTranslatedProjects();
        for (ITranslatedProject project : allProjects)
        {
            startSync(project);
        }
    }

    @Override
    public Job startSync(ITranslatedProject project)
    {
        return startSync(project.getProject());
    }

    @Override
    public Job startSync(IProject project)
    {
        // IProject.getProject returns the project itself, so this call only adds the default
        // delay.
        return startSync(project.getProject(), DEFAULT_SYNC_JOB_DELAY);
    }

    private Job startSync(IProject project, long delay)
    {
        Assert.isNotNull(project);
        SynchronizationManager manager = getSynchronizationManager(project);

        // Jobs are looked up by manager family. An existing job that is waiting, sleeping or
        // running is returned instead of adding a second one for the same manager.
        Job[] jobs = Job.getJobManager().find(manager);
        if (jobs.length > 0)
        {
            return jobs[0];
        }

        Job syncJob = new SyncJob(this, manager, syncJobSchedulerListener);
        // Marked as a user job so the workbench shows its progress to the user.
        syncJob.setUser(true);
        syncJob.schedule(delay);
        return syncJob;
    }

    @Override
    public SynchronizationManager getSynchronizationManager(IProject project)
    {
        Assert.isNotNull(project);
        // A replacement manager is built from translatedProjectManager's current view of the
        // project and gets all stored state listeners.
        SynchronizationManager manager = syncManagers.computeIfAbsent(project, p -> createSyncManager(p));

        // если переводимый проект менеджера больше не упоминается в списке проектов проекта-источника,
        // менеджер подменяется новым
        if (!manager.getTranslatedProject().getSourceProject().getTranslatedProjects().contains(manager.getTranslatedProject()))
        {
            syncManagers.remove(project);
            manager = createSyncManager(project);
            syncManagers.put(project, manager);
        }

        return manager;
    }

    @Override
    public SynchronizationManager getSynchronizationManager(ITranslatedProject project)
    {
        Assert.isNotNull(project);
        return getSynchronizationManager(project.getProject());
    }

    private SynchronizationManager createSyncManager(IProject project)
    {
        ITranslatedProject translatedProject = translatedProjectManager.getProject(project);

        // Fails fast when the source is not a SynchronizableProject; if there is no source at all,
        // the message shows null for it.
        if (!(translatedProject.getSourceProject() instanceof SynchronizableProject))
        {
            throw new IllegalArgumentException(MessageFormat.format(
                "Source project {0} of translated project {1} is Not Synchronizable project", //$NON-NLS-1$
                translatedProject.getSourceProject() != null ? translatedProject.getSourceProject().getProject() : null,
                translatedProject.getProjectName()));
        }

        ProjectSynchronization manager = new ProjectSynchronization(this);
        // The manager is built with new and not by the injector, so its members are injected here.
        // The translated project and the stored listeners are set afterwards.
        SyncPlugin.getDefault().getInjector().injectMembers(manager);

        manager.setTranslatedProject(translatedProject);

        Iterator<StateChangeListener> iterator = stateChangeListeners.iterator();
        while (iterator.hasNext())
        {
            StateChangeListener listener = iterator.next();
            manager.addStateChangeListener(listener);
        }

        return manager;
    }

    @Override
    public ChangeManager getChangeManager(ITranslatedProject translatedProject)
    {
        Assert.isNotNull(translatedProject);
        Assert.isNotNull(translatedProject.getProject());
        // ConcurrentHashMap.computeIfAbsent creates the value atomically per key, so concurrent
        // callers share one change manager per translated project.
        return changeManagers.computeIfAbsent(translatedProject.getProject(),
            p -> createChangeManager(translatedProject));
    }

    @Override
    public SourceChangeManager getSourceChangeManager(SynchronizableProject project)
    {
        Assert.isNotNull(project);

        // Keyed by the source's IProject, so each source project gets one shared manager, created
        // atomically.
        return sourceChangeManagers.computeIfAbsent(project.getProject(), p -> createSourceChangeManager(project));
    }

    @Override
    public ExecutorService getSyncPool()
    {
        return syncPool;
    }
    
    @Override
    public void removeSyncSettings(IProject project)
    {
        // Removes the node named after the project under SYNCHRONIZATION_SERVICE, which holds the
        // strategies for all translated projects of that source.
        IEclipsePreferences prefs = SyncPlugin.getDefault().getPreferences();

        try
        {
            prefs.node("SYNCHRONIZATION_SERVICE").node(project.getName()) //$NON-NLS-1$
                .removeNode();
        }
        catch (BackingStoreException e)
        {
            SyncPlugin.logError(e);
        }
    }

    @Override
    public void updateSyncSettings(IProject source, IProject translated, SyncStrategy strategy)
    {
        IEclipsePreferences prefs = SyncPlugin.getDefault().getPreferences();
        // Stored at SYNCHRONIZATION_SERVICE/source/translated as a boolean that is true for AUTO
        // and false for any other strategy.
        prefs.node("SYNCHRONIZATION_SERVICE").node(source.getName()) //$NON-NLS-1$
            .node(translated.getName()).putBoolean(SYNC_STRATEGY_KEY, strategy.equals(SyncStrategy.AUTO));
        try
        {
            prefs.flush();
        }
        catch (BackingStoreException e)
        {
            SyncPlugin.logError(e);
        }
    }

    @Override
    public SyncStrategy getSyncSettings(IProject source, IProject translated)
    {
        IEclipsePreferences prefs = SyncPlugin.getDefault().getPreferences();
        // A missing entry reads as false, so a pair that was never configured is ON_DEMAND.
        boolean auto = prefs.node("SYNCHRONIZATION_SERVICE").node(source //$NON-NLS-1$
            .getName()).node(translated.getName()).getBoolean(SYNC_STRATEGY_KEY, false);
        return auto ? SyncStrategy.AUTO : SyncStrategy.ON_DEMAND;
    }

    private ChangeManager createChangeManager(ITranslatedProject translatedProject)
    {
        // The proxy is bound to the source project's and the translated project's IProjects; its
        // members are injected after construction.
        ChangeManager manager = new InMemoryChangeManagerProxy(translatedProject.getSourceProject().getProject(),
            translatedProject.getProject());
        SyncPlugin.getDefault().getInjector().injectMembers(manager);
        return manager;
    }

    private SourceChangeManager createSourceChangeManager(ITranslatingProject translatingProject)
    {
        SourceChangeManager manager = new SourceChangeManagerWrapper(this, translatingProject);
        SyncPlugin.getDefault().getInjector().injectMembers(manager);
        return manager;
    }

    private Collection<ITranslatedProject> getAllTranslatedProjects()
    {
        Collection<ITranslatedProject> result = Lists.newArrayList();
        // Keeps workspace projects that are translating, are a SynchronizableProject and report
        // isSynchronizing. From those it collects each non-null translated project that reports
        // isTranslated.
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (int i = 0; i < projects.length; i++)
        {
            IProject project = projects[i];
            ITranslatingProject translating = translatingProjectManager.getProject(project);
            if (!translating.isTranslating() || !(translating instanceof SynchronizableProject)
                || !((SynchronizableProject)translating).isSynchronizing())
            {
                continue;
            }

            for (ITranslatedProject translated : translating.getTranslatedProjects())
            {
                if (translated != null && translated.isTranslated())
                {
                    result.add(translated);
                }
            }
        }

        return result;
    }

    /**
     * Слушатель закрытия и удаления проектов.
     *
     * Освобождает менеджеры изменений и синхронизации проекта, обновляет состояние
     * синхронизации и удаляет настройки синхронизации проекта.
     */
    private final class ProjectChangeListener
        implements IResourceChangeListener
    {

        @Override
        public void resourceChanged(IResourceChangeEvent event)
        {
            IResource res = event.getResource();
            // Only project-level close and delete events are handled, in a fixed order: managers
            // are disposed, then the remaining state is updated, then the settings are removed.
            // The settings are removed on close as well as on delete.
            if ((event.getType() == IResourceChangeEvent.PRE_CLOSE || event.getType() == IResourceChangeEvent.PRE_DELETE)
                && res instanceof IProject)
            {
                onProjectCloseOrRemove((IProject)res);
                updateManagerEqualityState(event, (IProject)res);
                removeSyncSettings((IProject)res);
            }
        }

        /**
         * A closing project is handled in both roles it can play. As a source, it loses its source
         * change manager and the sync managers of its translated projects. As a translated
         * project, it loses its change manager.
         */
        private void onProjectCloseOrRemove(IProject project)
        {
            for (Iterator<Entry<IProject, SourceChangeManager>> iterator =
                sourceChangeManagers.entrySet().iterator(); iterator.hasNext();)
            {
                Entry<IProject, SourceChangeManager> entry = iterator.next();
                if (entry.getKey().equals(project))
                {
                    SourceChangeManager manager = entry.getValue();
                    // Removed through the iterator before being cleared and disposed, so the
                    // content listener no longer finds it.
                    iterator.remove();
                    manager.clear();
                    manager.dispose();

                    ITranslatingProject translatingProject = translatingProjectManager.getProject(entry.getKey());
                    Collection<ITranslatedProject> translatedProjects = translatingProject.getTranslatedProjects();

                    for (ITranslatedProject translatedProject : translatedProjects)
                    {
                        // Each manager is set to NOT_CREATED before it leaves the cache, which
                        // updates any holder that still references it. The next lookup builds a
                        // fresh manager.
                        SynchronizationManager syncManager = syncManagers.get(translatedProject.getProject());
                        if (syncManager instanceof ProjectSynchronization)
                        {
                            ((ProjectSynchronization)syncManager).setEqualityState(EqualityState.NOT_CREATED);
                        }
                        syncManagers.remove(translatedProject.getProject());
                    }

                }
            }

            // Keyed by translated project, so this only has an effect when the closing project is
            // itself a translated project.
            ChangeManager manager = changeManagers.remove(project);
            if (manager != null)
            {
                manager.mute();
                manager.clear();
                manager.dispose();
            }
        }

        private void updateManagerEqualityState(IResourceChangeEvent event, IProject project)
        {
            // Applies only when the closing project's own sync manager is cached and is a
            // ProjectSynchronization.
            SynchronizationManager manager = syncManagers.get(project);
            if (manager instanceof ProjectSynchronization)
            {
                if (event.getType() == IResourceChangeEvent.PRE_CLOSE)
                {
                    ((ProjectSynchronization)manager).setEqualityState(EqualityState.NEED_UPDATE);
                }
                else if (event.getType() == IResourceChangeEvent.PRE_DELETE)
                {
                    ((ProjectSynchronization)manager).setEqualityState(EqualityState.NOT_CREATED);
                }
            }
        }
    }

    private final class ContentChangeListerer
        implements IResourceChangeListener
    {

        @Override
        public void resourceChanged(IResourceChangeEvent event)
        {
            // The event's delta is rooted at the workspace root: each project has a delta below it.
            for (IResourceDelta delta : event.getDelta().getAffectedChildren())
            {
                projectChanged(delta);
            }
        }

        private void projectChanged(IResourceDelta delta)
        {
            IResource resource = delta.getResource();
            // Deltas whose resource has no project, such as the workspace root, are skipped.
            if (resource == null || resource.getProject() == null)
            {
                return;
            }

            IProject project = resource.getProject();

            // Only projects that have a source change manager are visited, so edits in other
            // projects are not tracked.
            Optional<Entry<IProject, SourceChangeManager>> entry = sourceChangeManagers.entrySet().stream().filter(e -> e.getKey().equals(project)).findFirst();

            if (!entry.isPresent())
            {
                return;
            }

            try
            {
                // The visitor walks the whole delta tree of the project and marks every affected
                // file on that manager.
                delta.accept(new DeltaVisitor(entry.get().getValue()));
            }
            catch (CoreException e)
            {
                SyncPlugin.logError(e);
            }
        }
    }

    private final class DeltaVisitor
        implements IResourceDeltaVisitor
    {

        private final SourceChangeManager changeManager;

        public DeltaVisitor(SourceChangeManager changeManager)
        {
            this.changeManager = changeManager;
        }

        @Override
        public boolean visit(IResourceDelta delta)
            throws CoreException
        {
            IResource resource = delta.getResource();
            // Only files are marked; folders and projects fall through. Returning true keeps the
            // walk going into their children.
            if (resource instanceof IFile)
            {
                IFile file = (IFile)resource;
                // Added and changed files are both queued for sync, and removed files are queued
                // for removal; no other delta kind is marked.
                if (delta.getKind() == IResourceDelta.CHANGED
                    || delta.getKind() == IResourceDelta.ADDED)
                {
                    changeManager.markToSynchronize(file);
                }
                else if (delta.getKind() == IResourceDelta.REMOVED)
                {
                    changeManager.markToRemove(file);
                }
            }

            return true;
        }
    }

    /**
     * Eclipse job that runs one manager's synchronize. The service finds and joins it by family
     * through belongsTo.
     */
    private static class SyncJob
        extends Job
    {

        private final InternalSynchronizationService service;

        private final SynchronizationManager manager;

        private final PostChangeListener syncJobSchedulerListener;

        public SyncJob(InternalSynchronizationService service, SynchronizationManager manager,
            PostChangeListener syncJobSchedulerListener)
        {
            super(MessageFormat.format(
                Messages.ProjectSynchronizationService_Synchronizing_project, manager
                    .getTranslatedProject().getProjectName()));
            this.service = service;
            this.manager = manager;
            this.syncJobSchedulerListener = syncJobSchedulerListener;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor)
        {
            IStatus status = manager.synchronize(monitor);

            // The follow-up runs only after an uncancelled, OK sync under AUTO strategy whose
            // equality state is not NOT_CREATED.
            if (!monitor.isCanceled() && status.isOK() && manager.getSyncStrategy()
                .equals(SyncStrategy.AUTO) && !manager.getEqualityState().equals(EqualityState.NOT_CREATED))
            {
                ITranslatingProject translating = manager.getTranslatedProject().getSourceProject();
                if (!translating.isTranslating() || !(translating instanceof SynchronizableProject))
                {
                    return status;
                }

                ChangeManager changeManger = service.getChangeManager(manager.getTranslatedProject());

                // A disposed or uninitialized change manager leaves nothing to watch, so the job
                // ends without rescheduling.
                if (changeManger.isDisposed() || !changeManger.isInitialized())
                {
                    return status;
                }

                // Reschedules when files are still to be updated or removed; otherwise the next
                // change event starts the sync.
                if (!changeManger.getFilesToUpdate().isEmpty() || !changeManger.getFilesToRemove().isEmpty())
                {
                    // The same job object is scheduled again with the 2000 ms delay, so the
                    // pending files get another pass.
                    schedule(AUTO_SYNC_JOB_DELAY);
                }
                else
                {
                    // Once attached, the next non-Cleared event from this change manager calls
                    // startSync.
                    changeManger.addPostChangeListener(syncJobSchedulerListener);
                }
            }
            else if (monitor.isCanceled() && manager.getSyncStrategy().equals(SyncStrategy.AUTO))
            {
                // Cancelling an AUTO sync switches the manager to ON_DEMAND and detaches the
                // listener, so later changes no longer start jobs by themselves.
                manager.setSyncStrategy(SyncStrategy.ON_DEMAND);
                ChangeManager changeManger = service.getChangeManager(manager.getTranslatedProject());

                if (changeManger.isDisposed() || !changeManger.isInitialized())
                {
                    return status;
                }

                changeManger.removePostChangeListener(syncJobSchedulerListener);
            }

            return status;
        }

        @Override
        public boolean belongsTo(Object family)
        {
            // The job manager can find, join or cancel this job by its manager, its translated
            // project or that project's source project. Any other family, including null, does not
            // match.
            if (family instanceof SynchronizationManager)
            {
                return family.equals(manager);
            }
            else if (family instanceof ITranslatedProject)
            {
                return family.equals(manager.getTranslatedProject());
            }
            else if (family instanceof ITranslatingProject)
            {
                return family.equals(manager.getTranslatedProject().getSourceProject());
            }

            return false;
        }
    }

    static class ResourcePlan
        implements IResourcePlan
    {
        private ResourcePlan()
        {
        }

        @Override
        public Map<String, IActivityDemandsDefinition> gatherActivities()
        {
            // Declares one activity, SYNC_PROJECT, whose permissions are computed from the local
            // processor count and the load state.
            Map<String, IActivityDemandsDefinition> definitions = new HashMap<>(1);

            definitions.put(SYNC_PROJECT_ACTIVITY, new ActivityDemandsDefaultAdapter()
            {
                @Override
                public ActivityResourcePermissions gatherPermissions(long availableSharedMemory,
                    int availableCores, SystemLoadState overloadState)
                {
                    // Leaves one processor free, caps the count at 8 and at coreLimit, halves it
                    // on OVERLOAD and drops it to 1 on CRITICAL; a result of 0 becomes 1. For
                    // example, 6 processors give 5, or 2 under OVERLOAD because of integer
                    // division, and 1 processor gives 0, which then becomes 1.
                    int cores = Runtime.getRuntime().availableProcessors() - 1;
                    cores = Math.min(cores, MAX_EFFECTIVE_THREADS);
                    if (EXTERNAL_CORE_LIMIT != null)
                    {
                        cores = Math.min(EXTERNAL_CORE_LIMIT, cores);
                    }

                    if (overloadState == SystemLoadState.OVERLOAD)
                    {
                        cores /= 2;
                    }

                    if (overloadState == SystemLoadState.CRITICAL)
                    {
                        cores = 1;
                    }

                    if (cores == 0)
                    {
                        cores = 1;
                    }

                    return new ActivityResourcePermissions(cores, overloadState);
                }
            });
            return definitions;
        }
    }
}
