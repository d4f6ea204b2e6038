/*
 * Read-only view of the paths recorded as synchronized for each source path in one translated
 * project, optionally filtered by synchronizer ID.
 */
package com.e1c.langtool.sync;

import com.e1c.langtool.platform.ITranslatedProject;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;

public interface SyncCache {
	
	ITranslatedProject getProject();
	
	Collection<IPath> getSynchronizedResources(IPath sourcePath);	

	Collection<IPath> getSynchronizedResources(IPath sourcePath, String synchronizerId);	

	Collection<IPath> allSynchronizedResources();
	
}
