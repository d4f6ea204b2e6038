/*
 * Incremental project builder that records which source files of a synchronizing translating
 * project need synchronizing or removing, by marking them in the project's SourceChangeManager.
 * build() skips projects that are not both translating and synchronizing. For the rest it runs a
 * full pass over the project, or a delta pass over changed resources, and falls back to the full
 * pass when no delta exists. Each marked file is also handed to the registry's dependent content
 * computers, and the files they return are marked in turn, through mutual recursion of markChanged
 * and markToDelete. Collaborators are injected, or pulled from the plugin's injector on first use,
 * and the change manager is fetched once and cached.
 */
package com.e1c.langtool.sync;

import com.e1c.langtool.internal.sync.SyncPlugin;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.sync.change.ChangeEvent;
import com.e1c.langtool.sync.change.PostChangeListener;
import com.e1c.langtool.sync.change.SourceChangeManager;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class SynchronizationBuilder extends IncrementalProjectBuilder
{
    public static final String BUILDER_ID = "com.e1c.langtool.sync.SynchronizationBuilder";

    /**
     * Shared empty result; build() returns it so the builder asks for no deltas of other projects
     * on later builds.
     */
    private static final IProject[] EMPTY_PROJ_ARR = new IProject[0];

    /**
     * Read through getProjectManager(), which fills it from the plugin injector when it is still
     * null.
     */
    @Inject
    protected ITranslatingProjectManager projectManager;

    @Inject
    private SynchronizationService service;

    @Inject
    private SynchronizerRegistry registry;

    /**
     * Not injected; getSourceChangeManager() resolves it on first use and caches it for the
     * builder's lifetime.
     */
    private SourceChangeManager sourceChangeManager;

    @Override
    protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException
    {
        if (!isValidProject())
            return EMPTY_PROJ_ARR;

        if (kind == FULL_BUILD)
        {
            fullBuild(monitor);
        }
        else
        {
            // getDelta returns null when no delta is recorded, such as on the first build after
            // startup, so the full pass rebuilds all marks.
            IResourceDelta delta = getDelta(getProject());
            if (delta == null)
                fullBuild(monitor);
            else
                incrementalBuild(delta, monitor);
        }

        return EMPTY_PROJ_ARR;
    }

    @Override
    protected void clean(IProgressMonitor monitor) throws CoreException
    {
        if (!isValidProject())
            return;

        SourceChangeManager changeManager = getSourceChangeManager();
        changeManager.clear();
    }

    /**
     * True only when the project is translating and is a SynchronizableProject whose
     * isSynchronizing() is true; build() and clean() check this first, so the cast in
     * getSourceChangeManager() is reached only for such projects.
     */
    protected boolean isValidProject()
    {
        ITranslatingProject translatingProject = getTranslatingProject();
        if (translatingProject.isTranslating() && translatingProject instanceof SynchronizableProject
            && ((SynchronizableProject)translatingProject).isSynchronizing())
        {
            return true;
        }
        return false;
    }

    protected ITranslatingProject getTranslatingProject()
    {
        return getProjectManager().getProject(getProject());
    }

    protected void fullBuild(IProgressMonitor monitor) throws CoreException
    {
        SourceChangeManager changeManager = getSourceChangeManager();

        // Clear all markers and mute project change manager
        changeManager.clear();
        // Muting holds back the events produced while the visitor marks each resource; unmute()
        // then releases them together with one MarkToSynchronize event for the project's relative
        // path.
        changeManager.mute();

        try
        {
            getProject().accept(new SyncResourceVisitor(changeManager, monitor));
        }
        catch (CoreException e)
        {
            // A failed traversal is only logged, so execution still reaches the unmute below and
            // the manager does not stay muted.
            SyncPlugin.logError(e);
        }

        // Mark project for synchronization
        changeManager.unmute(
            new ChangeEvent(changeManager, PostChangeListener.ChangeEventType.MarkToSynchronize,
                getProject().getProjectRelativePath()));
    }


    protected void incrementalBuild(IResourceDelta delta, IProgressMonitor monitor) throws CoreException
    {
        // Each delta in the tree reaches SyncDeltaVisitor.visit, which picks the mark by delta
        // kind.
        delta.accept(new SyncDeltaVisitor(monitor));
    }

    /**
     * Marks a file to synchronize, then asks each dependent content computer for that file,
     * passing false where markToDelete passes true, for files to synchronize and to remove, and
     * marks those recursively. Folders and the project itself are ignored. Results go into sets
     * first, so a file returned by several computers is marked once per call.
     */
    private void markChanged(IResource resource, IProgressMonitor monitor)
    {
        if (resource instanceof IFile)
        {
            IFile file = (IFile)resource;
            SourceChangeManager changeManager = getSourceChangeManager();
            changeManager.markToSynchronize(file);

            if (getRegistry().dependentContentComputerExist(file))
            {
                Collection<IFile> toSynchronize = Sets.newHashSet();
                Collection<IFile> toRemove = Sets.newHashSet();
                Collection<DependentContentComputer> computers = getRegistry().getDependentContentComputers(file);
                for (DependentContentComputer computer : computers)
                {
                    // Cancellation stops before the next computer, and files already gathered are
                    // then not marked.
                    if (monitor.isCanceled())
                        return;
                    toSynchronize.addAll(computer.computeDependentContentToSynchronize(file, false, monitor));
                    toRemove.addAll(computer.computeDependentContentToRemove(file, false, monitor));
                }

                for (IFile dependent : toSynchronize)
                {
                    markChanged(dependent, monitor);
                }

                for (IFile dependent : toRemove)
                {
                    markToDelete(dependent, monitor);
                }
            }
        }
    }

    /**
     * The first call resolves the manager from the service and stores it; later calls reuse it.
     * The cast needs the project to be a SynchronizableProject.
     */
    protected final SourceChangeManager getSourceChangeManager()
    {
        if (sourceChangeManager == null)
        {
            ITranslatingProject translatingProject = getTranslatingProject();
            sourceChangeManager = getService().getSourceChangeManager(
                (SynchronizableProject)translatingProject);
        }
        return sourceChangeManager;
    }

    /**
     * Counterpart of markChanged for removal: marks the file to remove and passes true to the
     * computers, so dependents of a deleted file can be marked to synchronize or to remove.
     * Cancellation is checked once before the computers run, not per computer.
     */
    private void markToDelete(IResource resource, IProgressMonitor monitor)
    {
        if (resource instanceof IFile)
        {
            IFile file = (IFile)resource;
            SourceChangeManager changeManager = getSourceChangeManager();
            changeManager.markToRemove(file);

            if (getRegistry().dependentContentComputerExist(file))
            {
                if (monitor.isCanceled())
                    return;

                Collection<IFile> toSynchronize = Sets.newHashSet();
                Collection<IFile> toRemove = Sets.newHashSet();
                Collection<DependentContentComputer> computers = getRegistry().getDependentContentComputers(file);
                for (DependentContentComputer computer : computers)
                {
                    toSynchronize.addAll(computer.computeDependentContentToSynchronize(file, true, monitor));
                    toRemove.addAll(computer.computeDependentContentToRemove(file, true, monitor));
                }

                for (IFile dependent : toSynchronize)
                {
                    markChanged(dependent, monitor);
                }

                for (IFile dependent : toRemove)
                {
                    markToDelete(dependent, monitor);
                }
            }
        }
    }

    protected ITranslatingProjectManager getProjectManager()
    {
        if (projectManager == null)
            SyncPlugin.getDefault().getInjector().injectMembers(this);
        return projectManager;
    }

    protected SynchronizationService getService()
    {
        if (service == null)
            SyncPlugin.getDefault().getInjector().injectMembers(this);
        return service;
    }

    protected SynchronizerRegistry getRegistry()
    {
        if (registry == null)
            SyncPlugin.getDefault().getInjector().injectMembers(this);
        return registry;
    }

    /**
     * Maps each resource delta to a mark: ADDED and CHANGED go to markChanged, REMOVED to
     * markToDelete.
     */
    private final class SyncDeltaVisitor
        implements IResourceDeltaVisitor
    {
        private final IProgressMonitor monitor;

        public SyncDeltaVisitor(IProgressMonitor monitor)
        {
            this.monitor = monitor;
        }

        @Override
        public boolean visit(IResourceDelta delta) throws CoreException
        {
            // Returning false on cancellation stops descent into this resource's children.
            if (monitor.isCanceled())
                return false;

            IResource resource = delta.getResource();
            switch (delta.getKind())
            {
            case IResourceDelta.ADDED:
                markChanged(resource, monitor);
                break;
            case IResourceDelta.REMOVED:
                markToDelete(resource, monitor);
                break;
            case IResourceDelta.CHANGED:
                markChanged(resource, monitor);
                break;
            }
            // Other delta kinds pass unmarked. Returning true visits children, so files inside an
            // added or removed folder are reached through their own deltas.
            return true;
        }
    }
}
