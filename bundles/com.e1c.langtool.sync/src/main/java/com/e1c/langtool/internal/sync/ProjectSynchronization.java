/*
 * Keeps one translated project in step with its source project: it tracks an equality state,
 * notifies listeners when that state changes, and runs a synchronization on request.
 * synchronize(IProgressMonitor) opens or creates the target project and asks the ChangeManager for
 * the files to update and remove. It then submits one task per file to the service's pool inside a
 * single workspace operation and polls their futures until they finish or are canceled. Each task
 * runs the file's registered synchronizers, records their outputs in the sync cache and deletes
 * earlier outputs that are no longer produced. The post-change listener is attached to the
 * ChangeManager after a run, and also whenever the state is computed as SYNCHRONIZED, so later
 * changes recompute the state.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.sync.EqualityState;
import com.e1c.langtool.sync.ResourceSynchronizer;
import com.e1c.langtool.sync.StateChangeEvent;
import com.e1c.langtool.sync.StateChangeListener;
import com.e1c.langtool.sync.SyncSession;
import com.e1c.langtool.sync.SyncStrategy;
import com.e1c.langtool.sync.SynchronizableProject;
import com.e1c.langtool.sync.SynchronizationManager;
import com.e1c.langtool.sync.SynchronizerRegistry;
import com.e1c.langtool.sync.change.ChangeManager;
import com.e1c.langtool.sync.change.PostChangeListener;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The owning service comes through the constructor, while the registries and the cache provider
 * are set by Guice field injection, so they stay null until injection has run.
 */
public class ProjectSynchronization implements SynchronizationManager {

	/**
	 * Length in milliseconds of one polling round in awaitCompletion; after each round control
	 * goes back to the synchronize loop so it can check cancellation and refresh the task name.
	 */
	private static final long FLAG_POLLING_PERIOD = 100L;

	@Inject
	private SynchronizerRegistry registry;

	@Inject
	private InternalSyncCacheProvider cacheProvider;

	@Inject
	private SyncSessionFactoryRegistry syncSessionFactoryRegistry;

	private final InternalSynchronizationService service;

	/**
	 * getSyncStrategy, setSyncStrategy, synchronize and computeEqualityState dereference this
	 * without a null check, so it must be set before any of them is called.
	 */
	private ITranslatedProject translatedProject;

	public ProjectSynchronization(InternalSynchronizationService service) {
		this.service = service;
	}

	@Override
	public synchronized ITranslatedProject getTranslatedProject() {
		return translatedProject;
	}

	public synchronized void setTranslatedProject(ITranslatedProject translatedProject) {
		this.translatedProject = translatedProject;
	}

	/**
	 * Null means not computed yet; getEqualityState fills it on first use.
	 */
	private volatile EqualityState equalityState = null;

	private ListenerList<StateChangeListener> stateChangeListeners = new ListenerList<>();

	@Override
	public SyncStrategy getSyncStrategy() {
		// The result is cached only when a source project exists and the service returns a value;
		// otherwise the service is asked again on the next call.
		if (strategy == null && translatedProject.getSourceProject() != null) {
			strategy = service.getSyncSettings(translatedProject.getSourceProject().getProject(),
					translatedProject.getProject());
		}
		// Without a source project there is no stored setting, so it reads as ON_DEMAND.
		return strategy != null ? strategy : SyncStrategy.ON_DEMAND;
	}

	@Override
	public void setSyncStrategy(SyncStrategy strategy) {
		Assert.isNotNull(strategy);
		// The field is set before persisting, so the new value is returned even when there is no
		// source project to store it for.
		this.strategy = strategy;
		if (translatedProject.getSourceProject() != null) {
			service.updateSyncSettings(translatedProject.getSourceProject().getProject(),
					translatedProject.getProject(), strategy);
		}
	}

	@Override
	public EqualityState getEqualityState() {
		// The state is computed on the first call and then reused until setEqualityState replaces
		// it; computing it can also attach the post-change listener.
		if (equalityState == null) {
			equalityState = computeEqualityState();
		}
		return equalityState;
	}

	@SuppressWarnings("hiding")
	public void setEqualityState(EqualityState equalityState) {
		Assert.isNotNull(equalityState);
		if (SyncPlugin.getDefault().isDebugging()) {
			System.out.println(MessageFormat.format("Set equality state: {0} for: {1} ", //$NON-NLS-1$
					equalityState, getTranslatedProject().getProjectName()));
		}
		// When setEqualityState runs before any lazy computation, the old state passed to
		// listeners is null.
		EqualityState oldState = this.equalityState;
		this.equalityState = equalityState;
		// Enum identity comparison: listeners hear only real transitions, so setting NEED_UPDATE
		// twice fires once.
		if (oldState != equalityState) {
			fireStateChanged(new StateChangeEvent(this, translatedProject.getProject(), oldState, equalityState));
		}
	}

	@Override
	public void addStateChangeListener(StateChangeListener listener) {
		Assert.isNotNull(listener);
		stateChangeListeners.add(listener);
	}

	@Override
	public void removeStateChangeListener(StateChangeListener listener) {
		Assert.isNotNull(listener);
		stateChangeListeners.remove(listener);
	}

	/**
	 * Null means the setting has not been loaded yet.
	 */
	private volatile SyncStrategy strategy;

	/**
	 * The state is not recomputed while SYNCHRONIZING, so changes made by a running
	 * synchronization do not overwrite it; synchronize sets the final state itself.
	 */
	private final PostChangeListener postChangeListener = event -> {
		if (!getEqualityState().equals(EqualityState.SYNCHRONIZING)) {
			setEqualityState(computeEqualityState());
		}
	};

	@Override
	public IStatus synchronize(IProgressMonitor monitor) {
		// Only a source that implements SynchronizableProject and reports isSynchronizing is
		// processed; any other source gets an ERROR status and the equality state is left
		// unchanged.
		if (translatedProject.getSourceProject() instanceof SynchronizableProject
				&& ((SynchronizableProject) translatedProject.getSourceProject()).isSynchronizing()) {
			// Set first so the post-change listener ignores changes made during this run.
			setEqualityState(EqualityState.SYNCHRONIZING);
			SynchronizableProject sourceProject = (SynchronizableProject) translatedProject.getSourceProject();
			// -1 is IProgressMonitor.UNKNOWN, so this monitor and the child monitors below report
			// no fixed amount of work.
			SubMonitor subMonitor = SubMonitor.convert(monitor,
					MessageFormat.format(Messages.ProjectSynchronization_Synchronizing_project,
							translatedProject.getProjectName()),
					-1);
			IProject project = translatedProject.getProject();
			// An existing but closed project is opened; if opening fails the run ends with
			// NOT_CREATED and an error status.
			if (project != null && project.exists() && !project.isOpen()) {
				if (SyncPlugin.getDefault().isDebugging()) {
					System.out.println("Opening project: " + project.getName()); //$NON-NLS-1$
				}
				try {
					project.open(SubMonitor.convert(subMonitor,
							Messages.ProjectSynchronization_Opening_existing_project, -1));
				} catch (CoreException e) {
					setEqualityState(EqualityState.NOT_CREATED);
					return SyncPlugin.createErrorStatus(
							MessageFormat.format("Cannot open existing project: {0}", //$NON-NLS-1$
									translatedProject.getProject().getName()),
							e);
				}
			}

			// The session is created before the accessibility check because the session is what
			// creates a missing project.
			SyncSession session = syncSessionFactoryRegistry.createSyncSession(sourceProject, translatedProject);
			// Covers a project that is null, missing or still closed; a non-OK result from
			// createProject ends the run with NOT_CREATED.
			if (project == null || !project.isAccessible()) {
				if (SyncPlugin.getDefault().isDebugging()) {
					System.out.println("Creating project: " + project); //$NON-NLS-1$
				}
				IStatus result = session.createProject(
						SubMonitor.convert(subMonitor, Messages.ProjectSynchronization_Creating_project, -1));
				if (!result.isOK()) {
					setEqualityState(EqualityState.NOT_CREATED);
					return result;
				}
			}
			// Reads the project from translatedProject again instead of the local variable, so a
			// project that appeared during creation is used; if it is still inaccessible the code
			// falls through to NOT_CREATED.
			if (translatedProject.getProject() != null && translatedProject.getProject().isAccessible()) {
				if (SyncPlugin.getDefault().isDebugging()) {
					System.out.println("Before synchronizing project: " + project);//$NON-NLS-1$
				}
				ChangeManager changeManager = service.getChangeManager(getTranslatedProject());
				// initialize must run before the file lists are read; the total computed here is
				// only printed, and the worker recounts the lists itself.
				changeManager.initialize(SubMonitor.convert(subMonitor,
						Messages.ProjectSynchronization_Prepare_project_before_synchronizing, -1));

				int total = changeManager.getFilesToUpdate().size() + changeManager.getFilesToRemove().size();
				if (SyncPlugin.getDefault().isDebugging()) {
					System.out.println(MessageFormat.format("Total files: {0} to synchronize project: {1}", //$NON-NLS-1$
							total, translatedProject.getProjectName()));
				}

				// Paired with endSyncOperation in the outer finally, which runs on every exit from
				// here, including the early NEED_UPDATE return, and which attaches the post-change
				// listener.
				session.beginSyncOperation();
				try {
					IStatus result = session.beforeSynchronizing(
							SubMonitor.convert(subMonitor, Messages.ProjectSynchronization_Prepare_project_before_synchronizing, -1));
					if (!result.isOK()) {
						setEqualityState(EqualityState.NEED_UPDATE);
						return result;
					}

					MultiStatus status = new MultiStatus("com.e1c.langtool.sync", IStatus.OK, //$NON-NLS-1$
							Messages.ProjectSynchronization_Synchronization_successful, null);
					try {
						// IWorkspace.run batches all resource changes made by the tasks, and
						// AVOID_UPDATE asks the workspace to defer change notifications while the
						// operation runs; the null scheduling rule means no resources are locked.
						ResourcesPlugin.getWorkspace().run(
								m -> synchronize(session, changeManager, status, SubMonitor.convert(m, total)), null,
								IWorkspace.AVOID_UPDATE, subMonitor);
					} catch (OperationCanceledException e) {
						// Cancellation ends as a cancel child, a core failure as its own status.
						// afterSynchronized still runs in the finally.
						status.merge(Status.CANCEL_STATUS);
					} catch (CoreException e) {
						status.merge(e.getStatus());
					} finally {
						if (SyncPlugin.getDefault().isDebugging()) {
							System.out.println("After synchronizing project: " + project); //$NON-NLS-1$
						}
						// The afterSynchronized result is added on every path, including
						// cancellation and core failure, so it is always one of the children.
						status.add(session.afterSynchronized(SubMonitor.convert(subMonitor,
								Messages.ProjectSynchronization_Finishing_project_synchronization, -1)));
					}
					if (SyncPlugin.getDefault().isDebugging()) {
						System.out.println("Finished sync project: " + project);//$NON-NLS-1$
					}

					// All skipped paths are logged as one warning; with several paths each goes on
					// its own line, and with one path a single sentence is appended after the same
					// header.
					if (!session.getSkipped().isEmpty()) {
						StringBuilder sb = new StringBuilder("No synchronizer for Files:"); //$NON-NLS-1$
						if (session.getSkipped().size() > 1) {
							Iterator<IPath> iterator = session.getSkipped().iterator();
							while (iterator.hasNext()) {
								IPath path = iterator.next();
								sb.append("\n").append(path.toString()); //$NON-NLS-1$
							}
						} else {
							sb.append(MessageFormat.format("No synchronizer for File: {0}", //$NON-NLS-1$
									session.getSkipped().iterator().next()));
						}
						SyncPlugin.log(SyncPlugin.createWarningStatus(sb.toString()));
					}
					// The final state comes from the ChangeManager, not from the status: a
					// canceled run with files still pending reads NEED_UPDATE.
					EqualityState state = computeEqualityState();
					setEqualityState(state);
					// Rebuilt to replace the message with one chosen by getMessage from the merged
					// severity, keeping the code, children and exception.
					return new MultiStatus("com.e1c.langtool.sync", status.getCode(), status.getChildren(), getMessage(status), //$NON-NLS-1$
							status.getException());
				} finally {
					session.endSyncOperation();
					changeManager.addPostChangeListener(postChangeListener);
				}
			}
			// Reached when no accessible project exists even after creation returned OK.
			setEqualityState(EqualityState.NOT_CREATED);
			return Status.CANCEL_STATUS;
		} else {
			return new Status(IStatus.ERROR, "com.e1c.langtool.sync", MessageFormat //$NON-NLS-1$
					.format("Cannot synchronize non synchronizable project {0}", translatedProject.getSourceProject() != null //$NON-NLS-1$
							? translatedProject.getSourceProject().getProject() : translatedProject.getProject()));
		}
	}

	/**
	 * NOT_CREATED when there is no accessible project; NEED_UPDATE when the ChangeManager is
	 * disposed or not initialized or has pending files; SYNCHRONIZED only when it is initialized
	 * with both lists empty, and only then is the post-change listener attached.
	 */
	private EqualityState computeEqualityState() {
		if (getTranslatedProject().getProject() == null || !getTranslatedProject().getProject().isAccessible()) {
			return EqualityState.NOT_CREATED;
		}
		ChangeManager changeManager = service.getChangeManager(getTranslatedProject());
		if (changeManager.isDisposed()) {
			return EqualityState.NEED_UPDATE;
		}
		if (changeManager.isInitialized()) {
			if (changeManager.getFilesToUpdate().isEmpty() && changeManager.getFilesToRemove().isEmpty()) {
				changeManager.addPostChangeListener(postChangeListener);
				return EqualityState.SYNCHRONIZED;
			} else {
				return EqualityState.NEED_UPDATE;
			}
		} else {
			return EqualityState.NEED_UPDATE;
		}
	}

	protected void fireStateChanged(StateChangeEvent event) {
		// SafeRunner handles an exception thrown by a listener, so one failing listener does not
		// stop the others; the outer catch logs anything that escapes SafeRunner itself.
		for (StateChangeListener l : stateChangeListeners) {
			try {
				SafeRunner.run(() -> l.stateChagned(event));
			} catch (Throwable e) { // NOSONAR
				SyncPlugin.logError(e);
			}
		}
	}

	/**
	 * Runs inside the workspace operation. If the pool is shut down it returns quietly and leaves
	 * every file pending. Removals are submitted before updates, and each list is sorted by
	 * ascending synchronize priority, then by path string; since the pool may run tasks
	 * concurrently, the order governs submission, not completion.
	 */
	private void synchronize(SyncSession session, ChangeManager changeManager, MultiStatus status, SubMonitor progress) {
		TaskMonitor taskMonitor = new TaskMonitor();
		ExecutorService syncPool = service.getSyncPool();
		if (syncPool.isShutdown()) {
			return;
		}

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		Deque<Future<IStatus>> taskFutures = new LinkedList<>();

		// Order sync priority
		List<IPath> toRemove = Lists.newArrayList(changeManager.getFilesToRemove());
		// Example: priorities 1 and 3 give -2, so the first path goes first; with equal priorities
		// "/p/a.txt" comes before "/p/b.txt".
		toRemove.sort((o1, o2) -> {
			IFile f1 = root.getFile(o1);
			IFile f2 = root.getFile(o2);
			int compare = registry.getSynchronizePriority(f1) - registry.getSynchronizePriority(f2);
			if (compare == 0) {
				return o1.toString().compareTo(o2.toString());
			}
			return compare;
		});

		for (Iterator<IPath> removeIterator = toRemove.iterator(); removeIterator.hasNext();) {
			IPath path = removeIterator.next();
			ResourceRemoveTask task = new ResourceRemoveTask(path, session, changeManager, taskMonitor);
			taskFutures.add(syncPool.submit(task));
		}
		
		List<IPath> toUpdate = Lists.newArrayList(changeManager.getFilesToUpdate());
		toUpdate.sort((o1, o2) -> {
			IFile f1 = root.getFile(o1);
			IFile f2 = root.getFile(o2);
			int compare = registry.getSynchronizePriority(f1) - registry.getSynchronizePriority(f2);
			if (compare == 0) {
				return o1.toString().compareTo(o2.toString());
			}
			return compare;
		});

		// Denominator of the "remaining N of M" task name; N is the count of futures not yet
		// collected.
		int total = toUpdate.size() + toRemove.size();
		for (Iterator<IPath> updateIterator = toUpdate.iterator(); updateIterator.hasNext();) {
			IPath path = updateIterator.next();
			ResourceSyncTask task = new ResourceSyncTask(path, session, changeManager, taskMonitor);
			taskFutures.add(syncPool.submit(task));
		}

		// awaitCompletion returns true once every future is collected and false after each polling
		// round, so this loop checks interruption and cancellation about every FLAG_POLLING_PERIOD
		// milliseconds.
		while (!awaitCompletion(taskFutures, status, progress)) {
			// Thread.interrupted clears the flag, so it is set again before the tasks are canceled
			// and the operation is aborted.
			if (Thread.interrupted()) {
				Thread.currentThread().interrupt();
				// Every task and synchronizer shares taskMonitor, so canceling it makes queued and
				// running tasks return CANCEL_STATUS at their next check.
				taskMonitor.setCanceled(true);
				throw new OperationCanceledException();
			}
			if (progress.isCanceled()) {
				taskMonitor.setCanceled(true);
				if (SyncPlugin.getDefault().isDebugging()) {
					System.out.println("Monitor set canceled"); //$NON-NLS-1$
				}
				throw new OperationCanceledException();
			}
			// Synchronizers receive the shared TaskMonitor, so the last task name any of them set
			// is shown; otherwise the remaining and total counts are shown, for example 7 and 20.
			String taskName = taskMonitor.getTaskName();
			if (taskName != null) {
				progress.setTaskName(taskName);
			} else {
				progress.setTaskName(
						MessageFormat.format(Messages.ProjectSynchronization_Remaining_resources_N_of_M,
								taskFutures.size(), total));
			}
		}
	}

	/**
	 * Cancel is checked before warning; for errors, more than one child picks the plural message,
	 * and that count includes every child, not only errors.
	 */
	private String getMessage(IStatus status) {
		if (status.getSeverity() == IStatus.OK || status.getSeverity() == IStatus.INFO) {
			return Messages.ProjectSynchronization_Synchronization_successful;
		} else if (status.matches(IStatus.CANCEL)) {
			return Messages.ProjectSynchronization_Synchronization_canceled_by_user;
		} else if (status.matches(IStatus.WARNING)) {
			return Messages.ProjectSynchronization_Synchronization_completed_with_warnings;
		} else {
			return status.getChildren().length > 1
					? Messages.ProjectSynchronization_Synchronization_operation_has_several_errors
					: Messages.ProjectSynchronization_Synchronization_operation_has_error;
		}
	}

	/**
	 * Scans the deque and waits 1 ms on each future. `current` counts futures that already timed
	 * out in this round, so each pass skips them and tries the next one. A completed future is
	 * removed and `current` resets to 0. Returns true only when the deque is empty; returns false
	 * after the deadline, after 1000 timeouts, on interrupt, or when every remaining future timed
	 * out. Example: three pending futures time out at positions 0, 1 and 2, then the iterator is
	 * exhausted with current 3 and the method returns false.
	 */
	private boolean awaitCompletion(Deque<Future<IStatus>> taskFutures, MultiStatus status, SubMonitor monitor) {
		long deadline = System.currentTimeMillis() + FLAG_POLLING_PERIOD;
		int current = 0;
		while (true) {
			// Progress work tracks the remaining futures, and each collected result calls
			// worked(1).
			monitor.setWorkRemaining(taskFutures.size());
			int index = 0;
			Iterator<Future<IStatus>> iterator = taskFutures.iterator();
			// Skip futures that already timed out in this polling round, looking at most 1000 ahead
			while (iterator.hasNext() && index < 1000 && index < current
					&& index < taskFutures.size()) {
				index++;
				iterator.next();
			}
			current = index;
			Future<IStatus> taskFuture;
			if (iterator.hasNext()) {
				taskFuture = iterator.next();
			} else {
				taskFuture = null;
			}
			// Either 1000 futures timed out in a row, or the scan ran past the end after at least
			// one timeout, meaning all remaining futures are still running.
			if (current >= 1000 || (taskFuture == null && current > 0)) {
				return false;
			}
			// Empty deque with nothing skipped: every task has been collected.
			if (taskFuture == null) {
				return true;
			}
			long now = System.currentTimeMillis();
			// The deadline is checked before each wait, so a round lasts about FLAG_POLLING_PERIOD
			// plus one wait.
			if (now > deadline) {
				return false;
			}
			try {
				// The 1 ms timeout keeps one slow task from blocking collection of the others.
				IStatus result = taskFuture.get(1, TimeUnit.MILLISECONDS);
				// Only non-OK results are kept, so a clean run adds no children for its tasks.
				if (!result.isOK()) {
					status.add(result);
				}
				taskFutures.remove(taskFuture);
				current = 0;
				monitor.worked(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			} catch (ExecutionException e) {
				// A task that threw is recorded as an error and dropped from the deque, so polling
				// goes on.
				status.add(SyncPlugin.createErrorStatus(e.getMessage(), e));
				taskFutures.remove(taskFuture);
			} catch (TimeoutException e) {
				current++;
			}
		}
	}

	/**
	 * Updates the outputs of one changed source file.
	 */
	private final class ResourceSyncTask implements Callable<IStatus> {

		private final IPath fullPath;

		private final SyncSession session;

		private final ChangeManager changeManager;

		private final IProgressMonitor monitor;

		public ResourceSyncTask(IPath fullPath, SyncSession session, ChangeManager changeManager,
				IProgressMonitor monitor) {
			this.fullPath = fullPath;
			this.session = session;
			this.changeManager = changeManager;
			this.monitor = monitor;
		}

		@Override
		public IStatus call() throws Exception {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			if (SyncPlugin.getDefault().isDebugging()) {
				System.out.println("Start sync: " + fullPath.toString()); //$NON-NLS-1$
			}

			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(fullPath);

			boolean fileSyncExist = registry.synchronizerExist(file);
			// A file with no synchronizer is recorded as skipped and marked synchronized, so it
			// does not stay pending, and counts as OK.
			if (!fileSyncExist) {
				session.getSkipped().add(file.getFullPath());
				changeManager.markSynchronized(fullPath);
				return Status.OK_STATUS;
			}

			// The cache holds, for each source path and synchronizer id, the project-relative
			// outputs from the previous run. Old outputs are gathered, new ones collected and the
			// entry replaced; old minus new gives stale files. Example: earlier outputs X and Y,
			// now X and Z, so Y is deleted.
			SyncCacheEditor cache = cacheProvider.getSyncCacheEditor(getTranslatedProject());
			Set<IPath> synchronizedResources = Sets.newHashSet();
			Set<IPath> newSynchronizedResources = Sets.newHashSet();
			boolean hasNoActionSychronizer = false;
			Collection<ResourceSynchronizer> fileSync = registry.getSynchronizers(file);
			for (ResourceSynchronizer synchronizer : fileSync) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				// A NoAction synchronizer marks a file that produces nothing on purpose, which
				// silences the debug warning below.
				if ("com.e1c.langtool.sync.NoAction".equals(synchronizer.getId())) { //$NON-NLS-1$
					hasNoActionSychronizer = true;
				}
				Collection<IResource> result = synchronizer.synchronize(file, translatedProject.getSourceProject(),
						translatedProject, session, monitor);
				// Returning here skips the cache update for this synchronizer and leaves the file
				// unmarked, so it stays pending.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				synchronizedResources.addAll(cache.getSynchronizedResources(fullPath, synchronizer.getId()));
				// Paths are project-relative because removeOldSynchronizeResources resolves them
				// against the target project.
				Collection<IPath> resultPaths = result.stream().map(IResource::getProjectRelativePath).collect(Collectors.toList());
				newSynchronizedResources.addAll(resultPaths);
				cache.putSyncronizedResources(fullPath, synchronizer.getId(), resultPaths);
			}
			synchronizedResources.removeAll(newSynchronizedResources);
			removeOldSynchronizeResources(synchronizedResources, monitor);

			changeManager.markSynchronized(fullPath);
			if (SyncPlugin.getDefault().isDebugging()) {
				System.out.println(MessageFormat.format("Finished sync: {0} to: {1}", fullPath, newSynchronizedResources)); //$NON-NLS-1$
			}
			if (SyncPlugin.getDefault().isDebugging() && newSynchronizedResources.isEmpty() && !hasNoActionSychronizer) {
				System.err.println(MessageFormat.format("Resource: {0} was not synchronized", fullPath)); //$NON-NLS-1$
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Handles one removed source file: each synchronizer removes its outputs and its cache entry
	 * is cleared.
	 */
	private final class ResourceRemoveTask implements Callable<IStatus> {

		private final IPath fullPath;

		private final SyncSession session;

		private final ChangeManager changeManager;

		private final IProgressMonitor monitor;

		public ResourceRemoveTask(IPath fullPath, SyncSession session, ChangeManager changeManager,
				IProgressMonitor monitor) {
			this.fullPath = fullPath;
			this.session = session;
			this.changeManager = changeManager;
			this.monitor = monitor;
		}

		@Override
		public IStatus call() throws Exception {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			if (SyncPlugin.getDefault().isDebugging()) {
				System.out.println("Start sync remove: " + fullPath.toString()); //$NON-NLS-1$
			}

			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(fullPath);

			boolean fileSyncExist = registry.synchronizerExist(file);
			if (!fileSyncExist) {
				session.getSkipped().add(file.getFullPath());
				changeManager.markRemoved(fullPath);
				return Status.OK_STATUS;
			}

			SyncCacheEditor cache = cacheProvider.getSyncCacheEditor(getTranslatedProject());
			Set<IPath> synchronizedResources = Sets.newHashSet();
			Set<IPath> newRemovedResources = Sets.newHashSet();
			Collection<ResourceSynchronizer> fileSync = registry.getSynchronizers(file);
			for (ResourceSynchronizer synchronizer : fileSync) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				Collection<IFile> result = synchronizer.remove(file, translatedProject.getSourceProject(),
						translatedProject, session, monitor);
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				synchronizedResources.addAll(cache.getSynchronizedResources(fullPath, synchronizer.getId()));
				Collection<IPath> resultPaths = result.stream().map(IResource::getProjectRelativePath).collect(Collectors.toList());
				newRemovedResources.addAll(resultPaths);
				cache.clearSyncronizedResources(fullPath, synchronizer.getId());
			}
			// Cached outputs that the synchronizers did not return as removed are deleted here.
			synchronizedResources.removeAll(newRemovedResources);
			removeOldSynchronizeResources(synchronizedResources, monitor);

			// Marked only after stale outputs are handled, so a task canceled earlier leaves the
			// file pending.
			changeManager.markRemoved(fullPath);
			if (SyncPlugin.getDefault().isDebugging()) {
				System.out.println("Finished sync remove: " + fullPath.toString()); //$NON-NLS-1$
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Removes old resources that are no longer owned by synchronizers.
	 */
	private void removeOldSynchronizeResources(Collection<IPath> synchronizedResources, IProgressMonitor monitor) {
		// Paths are project-relative and resolved against the target project; a missing file is
		// skipped, and cancellation stops the loop and leaves the remaining files in place.
		IProject target = getTranslatedProject().getProject();
		for (Iterator<IPath> iterator = synchronizedResources.iterator(); iterator.hasNext();) {
			if (monitor.isCanceled()) {
				return;
			}
			IPath path = iterator.next();
			IFile file = target.getFile(path);
			if (file.exists()) {
				try {
					// true forces the delete, and a failure is logged so the remaining files are
					// still processed.
					file.delete(true, monitor);
				} catch (CoreException e) {
					SyncPlugin.log(SyncPlugin.createErrorStatus(
							MessageFormat.format("Filed to remove old syncronized file {0}", file), e)); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * One instance is shared by every task of a run: its canceled flag stops the tasks, and the
	 * polling loop reads the task name set by synchronizers; every other monitor call does
	 * nothing.
	 */
	private static class TaskMonitor extends NullProgressMonitor {

		/**
		 * Volatile because worker threads write it while the polling thread reads it.
		 */
		private volatile String taskName;

		@Override
		public void setTaskName(String name) {
			taskName = name;
		}

		public String getTaskName() {
			return taskName;
		}
	}

}
