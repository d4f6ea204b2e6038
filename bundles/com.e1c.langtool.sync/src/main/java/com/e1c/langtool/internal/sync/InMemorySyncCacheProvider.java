/*
 * Gives each translated project exactly one InMemorySyncCacheEditor, created lazily on first
 * request and kept in a concurrent map. The read-only SyncCache view and the writable
 * SyncCacheEditor view of a project are the same object, so writes made through the editor are
 * visible to readers.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatedProjectManager;
import com.e1c.langtool.sync.SyncCache;
import com.google.common.collect.MapMaker;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Предоставляет доступ к кэшу синхронизации данных.
 * 
 * Хранит кэш в памяти. Вся информация по состоянию синхронизации
 * теряется после остановки Eclipse.
 *
 */
@Singleton
public class InMemorySyncCacheProvider implements InternalSyncCacheProvider {

    @Inject
    private ITranslatedProjectManager manager;
    
    private Map<ITranslatedProject, SyncCacheEditor> caches = new MapMaker().makeMap();
    
    /* (non-Javadoc)
     * @see com.e1c.langtool.sync.SyncCacheProvider#getSyncCache(org.eclipse.core.resources.IProject)
     */
    @Override
    public SyncCache getSyncCache(IProject translatedProject) {
        // Resolves the workspace project to its translated project through the injected manager,
        // then shares the same cache lookup.
        return getSyncCache(manager.getProject(translatedProject));
    }
    
    /* (non-Javadoc)
     * @see com.e1c.langtool.sync.SyncCacheProvider#getSyncCache(com.e1c.langtool.platform.ITranslatedProject)
     */
    @Override
    public SyncCache getSyncCache(ITranslatedProject translatedProject) {
        // computeIfAbsent on the concurrent map makes simultaneous first calls for one project
        // receive a single editor.
        return caches.computeIfAbsent(translatedProject, k -> new InMemorySyncCacheEditor(translatedProject));
    }

    /* (non-Javadoc)
     * @see com.e1c.langtool.internal.sync.InternalSyncCacheProvider#getSyncCacheEditor(com.e1c.langtool.platform.ITranslatedProject)
     */
    @Override
    public SyncCacheEditor getSyncCacheEditor(ITranslatedProject translatedProject) {
        // Uses the same map as getSyncCache, so this editor is the very instance that readers
        // obtain.
        return caches.computeIfAbsent(translatedProject, k -> new InMemorySyncCacheEditor(translatedProject));
    }
}
