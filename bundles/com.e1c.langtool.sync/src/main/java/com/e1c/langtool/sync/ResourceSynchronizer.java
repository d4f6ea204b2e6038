/*
 * Contract for synchronizing one source file into a translated project within a session, returning
 * the resources involved; remove handles a deleted source and by default returns an empty
 * immutable list.
 */
package com.e1c.langtool.sync;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ResourceSynchronizer {

	String getId();

	Collection<IResource> synchronize(IFile sourceFile, ITranslatingProject sourceProject, ITranslatedProject target,
			SyncSession session, IProgressMonitor monitor);

	default Collection<IFile> remove(IFile sourceFile, ITranslatingProject sourceProject, ITranslatedProject target,
			SyncSession session, IProgressMonitor monitor) {
		return Collections.emptyList();
	}
}
