/*
 * Per-project synchronization contract: it exposes the translated project, a settable sync
 * strategy, the current equality state with listeners for its changes, and synchronize(), which
 * reports its outcome as an IStatus.
 */
package com.e1c.langtool.sync;

import com.e1c.langtool.platform.ITranslatedProject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface SynchronizationManager
{
    public ITranslatedProject getTranslatedProject();

    public SyncStrategy getSyncStrategy();

    public void setSyncStrategy(SyncStrategy syncStrategy);

    public EqualityState getEqualityState();

    public void addStateChangeListener(StateChangeListener listener);

    public void removeStateChangeListener(StateChangeListener listener);

    public IStatus synchronize(IProgressMonitor monitor);
}
