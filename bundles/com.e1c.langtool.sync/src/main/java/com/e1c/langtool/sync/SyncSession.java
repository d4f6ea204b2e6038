/*
 * Session for one target: it creates the target project, offers before and after hooks that return
 * OK by default, brackets operations with begin and end calls, and reports skipped paths.
 */
package com.e1c.langtool.sync;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public interface SyncSession {

	IStatus createProject(IProgressMonitor monitor);

	default IStatus beforeSynchronizing(IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	default IStatus afterSynchronized(IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	Collection<IPath> getSkipped();

	void beginSyncOperation();

	void endSyncOperation();
}
