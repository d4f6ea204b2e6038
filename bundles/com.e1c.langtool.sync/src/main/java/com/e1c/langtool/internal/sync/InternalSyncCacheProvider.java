/*
 * Extends the public provider with access to the writable editor of a project's synchronization
 * cache.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.sync.SyncCacheProvider;

/**
 * Внутренний провайдер кэшей.
 *
 */
public interface InternalSyncCacheProvider extends SyncCacheProvider {

    SyncCacheEditor getSyncCacheEditor(ITranslatedProject translatedProject);
}
