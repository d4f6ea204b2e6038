/*
 * Tracks, for one translated project, the paths waiting to be synchronized and the paths waiting
 * to be removed. These are kept in two concurrent sets that take entries only after initialize has
 * run. initialize fills the update set by walking the source project with SyncResourceVisitor,
 * which calls back into the mark methods. Each mark or clear notifies post-change listeners unless
 * a nested mute counter is above zero. After dispose, every method that calls checkAccess throws
 * IllegalAccessError.
 */
package com.e1c.langtool.internal.sync.change;

import com.e1c.langtool.internal.sync.SyncPlugin;
import com.e1c.langtool.sync.SyncResourceVisitor;
import com.e1c.langtool.sync.change.ChangeEvent;
import com.e1c.langtool.sync.change.ChangeManager;
import com.e1c.langtool.sync.change.PostChangeListener;
import com.e1c.langtool.sync.change.PostChangeListener.ChangeEventType;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;

public class InMemoryChangeManagerProxy implements ChangeManager{
	
	private final IProject sourceProject;
	private final IProject translatedProject;
	private final Set<IPath> updates = Sets.newConcurrentHashSet();
	private final Set<IPath> removes = Sets.newConcurrentHashSet();
	private volatile boolean initialized = false;
	private final ListenerList<PostChangeListener> postChangeListeners = new ListenerList<>();
	/**
	 * Depth of nested mute calls; events are suppressed while it is above zero.
	 */
	private final AtomicInteger mute = new AtomicInteger(0);
	private volatile boolean dispose = false;

	public InMemoryChangeManagerProxy(IProject sourceProject, IProject translatedProject) {
		this.sourceProject = sourceProject;
		this.translatedProject = translatedProject;
	}

	@Override
	public void clear() {
		checkAccess();
		// Before initialize, clears and marks are dropped silently, because initialize rebuilds
		// both sets from scratch.
		if (!initialized) {
			return;
		}
		updates.clear();
		removes.clear();
		if (!isMuted()) {
			firePostChanged(new ChangeEvent(this, ChangeEventType.Cleared, translatedProject.getProject().getProjectRelativePath()));
		}
	}

	@Override
	public void markToSynchronize(IPath fullPath) {
		checkAccess();
		if (!initialized) {
			return;
		}
		updates.add(fullPath);
		if(!isMuted()) {
			firePostChanged(new ChangeEvent(this, ChangeEventType.MarkToSynchronize, fullPath));
		}
	}

	@Override
	public void markToRemove(IPath fullPath) {
		checkAccess();
		if (!initialized) {
			return;
		}
		removes.add(fullPath);
		if(!isMuted()) {
			firePostChanged(new ChangeEvent(this, ChangeEventType.MarkToRemove, fullPath));
		}
	}

	@Override
	public Collection<IPath> getFilesToUpdate() {
		checkAccess();
		checkInitialized();
		// Returns the live backing set, not a copy, so the caller sees later marks and removals
		// made by other threads.
		return updates;
	}

	@Override
	public Collection<IPath> getFilesToRemove() {
		checkAccess();
		checkInitialized();
		return removes;
	}

	@Override
	public void markToSynchronize(IFile file) {
		checkAccess();
		// Inaccessible files are skipped here, but markToRemove(IFile) has no such check, so a
		// deleted file can still be queued for removal.
		if (!file.isAccessible()) {
			return;
		}
		markToSynchronize(file.getFullPath());
	}

	@Override
	public void moved(IFile from, IFile to) {
		checkAccess();
		// The old path is queued for removal first; the new path is queued only if the target file
		// is accessible.
		markToRemove(from);
		markToSynchronize(to);
	}

	@Override
	public void markToRemove(IFile file) {
		checkAccess();
		markToRemove(file.getFullPath());
	}

	@Override
	public void markSynchronized(IPath fullPath) {
		checkAccess();
		if (!initialized) {
			return;
		}
		updates.remove(fullPath);
		if(!isMuted()) {
			firePostChanged(new ChangeEvent(this, ChangeEventType.MarkSynchronized, fullPath));
		}
	}

	@Override
	public void markRemoved(IPath fullPath) {
		checkAccess();
		if (!initialized) {
			return;
		}
		removes.remove(fullPath);
		if(!isMuted()) {
			firePostChanged(new ChangeEvent(this, ChangeEventType.MarkRemoved, fullPath));
		}
	}

	private void checkInitialized() {
		checkAccess();
		if (initialized) {
			return;
		}
		throw new IllegalAccessError("The change manager is not initialized yet");
	}

	@Override
	public void mute() {
		checkAccess();
		mute.incrementAndGet();
	}

	@Override
	public boolean isMuted() {
		if (mute.get() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void unmute() {
		checkAccess();
		// Clamped at zero, so extra unmute calls cannot drive the counter negative. Example: mute,
		// mute, unmute leaves it at 1, so events stay suppressed.
		if (mute.get() > 0) {
			mute.decrementAndGet();
		}
	}

	@Override
	public void unmute(ChangeEvent event) {
		unmute();
		// Listeners get the event only if this unmute brought the counter to zero, since
		// firePostChanged checks isMuted again.
		firePostChanged(event);
	}

	@Override
	public void addPostChangeListener(PostChangeListener listener) {
		checkAccess();
		postChangeListeners.add(listener);
	}

	@Override
	public void removePostChangeListener(PostChangeListener listener) {
		postChangeListeners.remove(listener);
	}

	@Override
	public synchronized void initialize(IProgressMonitor monitor) {
		if (initialized) {
			return;
		}
		updates.clear();
		removes.clear();
		// Set before the walk so the visitor's markToSynchronize calls pass the initialized check
		// and are recorded.
		initialized = true;
		try {
			if (sourceProject.isAccessible()) {
				sourceProject.accept(new SyncResourceVisitor(this, monitor));
			}
		} catch (CoreException e) {
			// A failed walk is only logged, and the manager stays initialized with the paths
			// recorded so far.
			SyncPlugin.logError(e);
		}
		if (!isMuted()) {
			firePostChanged(
					new ChangeEvent(this, ChangeEventType.MarkToSynchronize, sourceProject.getProjectRelativePath()));
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	protected void firePostChanged(ChangeEvent event) {
		if (isMuted()) {
			return;
		}
		for (PostChangeListener l : postChangeListeners) {
			try {
				// SafeRunner handles a listener's exception, so one failing listener does not stop
				// the rest.
				SafeRunner.run(() -> l.changed(event));
			} catch (Throwable e) {
				SyncPlugin.logError(e);
			}
		}
	}

	@Override
	public void dispose() {
		dispose = true;
		postChangeListeners.clear();
		// Keeping the counter above zero means firePostChanged, which does not call checkAccess,
		// stays silent after disposal.
		mute.incrementAndGet();
		updates.clear();
		removes.clear();
	}

	@Override
	public boolean isDisposed() {
		return dispose;
	}

	protected void checkAccess() {
		if (isDisposed()) {
			throw new IllegalAccessError("The manager is already disposed");
		}
	}
}
