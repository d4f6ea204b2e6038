/*
 * Guice module that binds the shared sync services as singletons. SynchronizationService resolves
 * to ProjectSynchronizationService and SynchronizerRegistry to SynchronizerRegistryImpl, while
 * both cache provider interfaces resolve to InMemorySyncCacheProvider.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.sync.SyncCacheProvider;
import com.e1c.langtool.sync.SynchronizationService;
import com.e1c.langtool.sync.SynchronizerRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Модуль разделяемых сервисов
 */
public class ServiceModule
    extends AbstractModule
{

    @Override
    protected void configure()
    {
        bind(SyncSessionFactoryRegistry.class).in(Singleton.class);
        bind(SynchronizerRegistry.class).to(SynchronizerRegistryImpl.class).in(Singleton.class);
        bind(SynchronizationService.class).to(ProjectSynchronizationService.class).in(Singleton.class);

        // The concrete class is scoped as a singleton itself, so both interface bindings below
        // share one cache provider instance.
        bind(InMemorySyncCacheProvider.class).in(Singleton.class);

        bind(InternalSyncCacheProvider.class).to(InMemorySyncCacheProvider.class).in(Singleton.class);
        bind(SyncCacheProvider.class).to(InMemorySyncCacheProvider.class).in(Singleton.class);
    }

}
