/*
 * Synchronizer that does nothing: synchronize reports no resources through an empty immutable
 * list, and remove keeps the interface default. getId returns the ID constant, so other code can
 * refer to this synchronizer by it.
 */
package com.e1c.langtool.sync;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public final class NoActionSynchronizer implements ResourceSynchronizer {

	public static final String ID = "com.e1c.langtool.sync.NoAction";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Collection<IResource> synchronize(IFile sourceFile, ITranslatingProject sourceProject,
			ITranslatedProject target, SyncSession session, IProgressMonitor monitor) {
		return Collections.emptyList();
	}

}
