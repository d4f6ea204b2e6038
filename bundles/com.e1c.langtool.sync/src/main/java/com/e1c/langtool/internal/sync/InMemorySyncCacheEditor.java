/*
 * Keeps in memory, for one translated project, which resources each synchronizer produced from
 * each source path, as source path to synchronizer id to an immutable set of paths. A put replaces
 * that synchronizer's whole set for the path. A clear drops the synchronizer and then the source
 * path itself once no synchronizer remains, so an outer key exists only while it has results.
 * Reads give an empty collection, not null, for unknown keys. Both map levels come from MapMaker,
 * which makes concurrent maps, so compute calls apply atomically per key.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.platform.ITranslatedProject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MapMaker;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

/**
 * Хранение кэша синхронизации в памяти.
 *
 */
public class InMemorySyncCacheEditor implements SyncCacheEditor {
    
    private final ITranslatedProject translatedProject;
    
    private final Map<IPath, Map<String, Collection<IPath>>> cache = new MapMaker().makeMap();
    
    public InMemorySyncCacheEditor(ITranslatedProject translatedProject) {
        this.translatedProject = translatedProject;
    }

    @Override
    public ITranslatedProject getProject() {
        return translatedProject;
    }

    @Override
    public Collection<IPath> getSynchronizedResources(IPath fullSourcePath) {
        // The later getOrDefault still guards reads, since a concurrent clear can remove the path
        // between this check and the read.
        if (!cache.containsKey(fullSourcePath)) {
            return Collections.emptyList();            
        }
        
        // Results are merged across all synchronizers into one set, so a path produced by two of
        // them appears once: {a:[x,y], b:[y]} gives [x,y].
        ImmutableSet.Builder<IPath> builder = new ImmutableSet.Builder<>();
        cache.getOrDefault(fullSourcePath, Collections.emptyMap()).forEach((k, v) -> builder.addAll(v));        
        return builder.build();
    }
    
    @Override
    public Collection<IPath> getSynchronizedResources(IPath fullSourcePath, String synchronizerId) {
        if (!cache.containsKey(fullSourcePath)
            || !cache.getOrDefault(fullSourcePath, Collections.emptyMap()).containsKey(synchronizerId)) {
            return Collections.emptyList();            
        }
        Collection<IPath> result = cache.getOrDefault(fullSourcePath, Collections.emptyMap()).get(synchronizerId);
        // The inner entry can vanish after the check above if another thread clears it, so a null
        // here still becomes an empty list.
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;        
    }

    @Override
    public Collection<IPath> allSynchronizedResources() {
        // Flattens every synchronizer's results for every source path into a new set, dropping
        // duplicates.
        return cache.values().stream()
                .flatMap(p -> p.values().stream())
                .flatMap(p -> p.stream())
                .collect(Collectors.toSet());
    }

    @Override
    public void putSyncronizedResources(IPath fullSourcePath, String syncronizerId,
            Collection<IPath> syncronizedResources) {
        Assert.isNotNull(syncronizerId);
        Assert.isNotNull(fullSourcePath);
        Assert.isNotNull(syncronizedResources);
        
        // The inner map is created on the first put for a path; copyOf snapshots the caller's
        // collection, so later changes to it do not reach the cache.
        cache.compute(fullSourcePath, (s, results) -> {
            Map<String, Collection<IPath>> map = results == null ? new MapMaker().makeMap() : results;
            map.put(syncronizerId, ImmutableSet.copyOf(syncronizedResources));
            return map;
        });
    }

    @Override
    public void clearSyncronizedResources(IPath fullSourcePath, String syncronizerId) {
        cache.computeIfPresent(fullSourcePath, (s, results) -> {
            results.remove(syncronizerId);
            // Returning null from the remapping function removes the source path, keeping empty
            // inner maps out of the cache.
            return results.isEmpty() ? null : results;
        });
    }

}
