/*
 * Looks up a SyncCache either by source project or by translated project.
 */
package com.e1c.langtool.sync;

import com.e1c.langtool.platform.ITranslatedProject;

import org.eclipse.core.resources.IProject;

public interface SyncCacheProvider {

	SyncCache getSyncCache(IProject sourceProject);

	SyncCache getSyncCache(ITranslatedProject translated);

}
