/*
 * Forwards source-project changes to the change managers of every accessible translated project of
 * one translating project, then notifies its own post-change listeners. The target managers are
 * looked up from the synchronization service on every call, so the set reflects the current
 * projects. Muting nests as in the target managers and is forwarded to each of them. While the
 * wrapper is muted, the targets suppress their own events too.
 */
package com.e1c.langtool.internal.sync.change;

import com.e1c.langtool.internal.sync.SyncPlugin;
import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.sync.SynchronizationService;
import com.e1c.langtool.sync.change.ChangeEvent;
import com.e1c.langtool.sync.change.ChangeManager;
import com.e1c.langtool.sync.change.PostChangeListener;
import com.e1c.langtool.sync.change.PostChangeListener.ChangeEventType;
import com.e1c.langtool.sync.change.SourceChangeManager;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;

public class SourceChangeManagerWrapper implements SourceChangeManager {

	private final SynchronizationService synchronizationService;
	private final ITranslatingProject translatingProject;
	private final AtomicInteger mute = new AtomicInteger(0);
	private final ListenerList<PostChangeListener> postChangeListeners = new ListenerList<>();
	private volatile boolean dispose = false;

	
	public SourceChangeManagerWrapper(SynchronizationService synchronizationService, ITranslatingProject translatingProject) {
		this.synchronizationService = synchronizationService;
		this.translatingProject = translatingProject;
	}

	@Override
	public void clear() {
		checkAccess();
		// Each target manager clears first and may fire its own Cleared event before the wrapper
		// fires one for the translating project.
		getChangeManagers().forEach(c -> c.clear());
		if (!isMuted()) {
			firePostChanged(
					new ChangeEvent(this, ChangeEventType.Cleared, this.translatingProject.getProject().getProjectRelativePath()));
		}
	}

	@Override
	public void mute() {
		checkAccess();
		mute.getAndIncrement();
		// Each target manager keeps its own counter, so each mute here raises every accessible
		// target's counter by one.
		getChangeManagers().forEach(c -> c.mute());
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
		if (mute.get() > 0) {
			// The wrapper's counter is clamped at zero, but unmute is still forwarded to the
			// targets, which clamp their counters the same way.
			mute.getAndDecrement();
		}
		getChangeManagers().forEach(c -> c.unmute());
	}

	@Override
	public void unmute(ChangeEvent event) {
		unmute();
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
	public void markToSynchronize(IFile file) {
		checkAccess();
		// Inaccessible files are skipped here but not in markToRemove(IFile), so a deleted file
		// can still be queued for removal in every target.
		if (!file.isAccessible()) {
			return;
		}
		markToSynchronize(file.getFullPath());
	}

	@Override
	public void markToSynchronize(IPath fullPath) {
		checkAccess();
		getChangeManagers().forEach(c -> c.markToSynchronize(fullPath));
		if (!isMuted()) {
			firePostChanged(new ChangeEvent(this, ChangeEventType.MarkToSynchronize, fullPath));
		}
	}

	@Override
	public void moved(IFile from, IFile to) {
		checkAccess();
		markToRemove(from);
		markToSynchronize(to);
	}

	@Override
	public void markToRemove(IPath fullPath) {
		checkAccess();
		getChangeManagers().forEach(c -> c.markToRemove(fullPath));
		if (!isMuted()) {
			firePostChanged(new ChangeEvent(this, ChangeEventType.MarkToRemove, fullPath));
		}
	}

	@Override
	public ITranslatingProject getProject() {
		return translatingProject;
	}

	@Override
	public void markToRemove(IFile file) {
		checkAccess();
		markToRemove(file.getFullPath());
	}

	/**
	 * Builds a fresh list on each call; a translated project whose workspace project is not
	 * accessible gets no call at all.
	 */
	private Collection<ChangeManager> getChangeManagers(){
		Collection<ChangeManager> managers = Lists.newArrayList();
		for (ITranslatedProject translatedProject : getProject().getTranslatedProjects()) {
			if (translatedProject.getProject().isAccessible()) {
				ChangeManager manager = synchronizationService.getChangeManager(translatedProject);
				managers.add(manager);
			}
		}
		return managers;
	}
	
	protected void firePostChanged(ChangeEvent event) {
		if (isMuted()) {
			return;
		}
		for (PostChangeListener l : postChangeListeners) {
			try {
				SafeRunner.run(() -> l.changed(event));
			} catch (Throwable e) {
				SyncPlugin.logError(e);
			}
		}
	}

	@Override
	public void dispose() {
		// Only sets the flag: listeners and target managers are left as they are, but every method
		// that calls checkAccess throws from now on.
		dispose = true;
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
