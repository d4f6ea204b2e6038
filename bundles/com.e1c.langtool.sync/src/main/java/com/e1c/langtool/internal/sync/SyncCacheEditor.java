/*
 * Write side of SyncCache: stores or clears the resource paths recorded under a source path and a
 * synchronizer id.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.sync.SyncCache;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;

/**
 * Редактор кеша
 */
public interface SyncCacheEditor
    extends SyncCache
{

    void putSyncronizedResources(IPath source, String synchronizerId, Collection<IPath> resources);
    
    void clearSyncronizedResources(IPath source, String synchronizerId);
}
