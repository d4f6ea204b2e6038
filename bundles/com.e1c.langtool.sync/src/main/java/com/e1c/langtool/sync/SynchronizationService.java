/*
 * Managed service that gives per-project access to synchronization: the change manager of a
 * translated project, the source change manager of a synchronizable translating project, and
 * equality state and synchronization managers looked up by either an IProject or an
 * ITranslatedProject. It also holds state listeners. Synchronizing all projects either runs with
 * the caller's progress monitor or is only started; startSync returns a Job for one project.
 */
package com.e1c.langtool.sync;

import com._1c.g5.wiring.IManagedService;
import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.sync.change.ChangeManager;
import com.e1c.langtool.sync.change.SourceChangeManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public interface SynchronizationService extends IManagedService
{
    public final static String SERVICE_NAME = "SYNCHRONIZATION_SERVICE"; //$NON-NLS-1$

    public ChangeManager getChangeManager(ITranslatedProject project);

    /**
     * SynchronizationBuilder resolves its cached per-project manager through this method.
     */
    public SourceChangeManager getSourceChangeManager(SynchronizableProject translatingProject);

    public EqualityState getState(IProject project);

    public EqualityState getState(ITranslatedProject translatedProject);

    public void addStateChangeListener(StateChangeListener listener);

    public void removeStateChangeListener(StateChangeListener listener);

    public void syncAllProjects(IProgressMonitor monitor);

    public void startSyncAllProjects();

    public Job startSync(ITranslatedProject translatedProject);

    public SynchronizationManager getSynchronizationManager(IProject project);

    public SynchronizationManager getSynchronizationManager(ITranslatedProject translatedProject);
}
