/*
 * Tests the plugin in the host runtime: it is active and publishes as services the very instances
 * its injector holds, and its sync pool runs tasks. Stopping the bundle shuts that pool and
 * withdraws the service; starting it again brings a new, working pool. The pool size also follows
 * the load state set on the host resource manager stub.
 */
package com.e1c.langtool.internal.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.e1c.langtool.internal.sync.Fixtures.service;
import static com.e1c.langtool.internal.sync.Fixtures.syncService;

import com._1c.g5.resourcemanagement.SystemLoadState;
import com._1c.g5.v8.dt.core.platform.management.IDtHostResourceManager;
import com.e1c.langtool.sync.SyncCacheProvider;
import com.e1c.langtool.sync.SynchronizationService;
import com.e1c.langtool.sync.SynchronizerRegistry;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import stubs.host.services.HostResourceManager;

/**
 * J1 start and stop in the host, J11 host resource permissions.
 */
class SyncPluginTest
{
    @Test
    void startsActiveAndPublishesSharedServicesOfTheInjector() throws Exception
    {
        SyncPlugin plugin = SyncPlugin.getDefault();
        assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
        for (Class<?> type : List.of(SynchronizationService.class, SynchronizerRegistry.class, SyncCacheProvider.class))
        {
            // assertSame requires the same object, not an equal one.
            assertSame(plugin.getInjector().getInstance(type), service(type), type.getName());
        }
        // A trivial task with a ten-second limit proves the pool runs work.
        assertEquals(42, syncService().getSyncPool().submit(() -> 42).get(10, TimeUnit.SECONDS));
    }

    @Test
    void stopDeactivatesAndWithdrawsServicesAndStartBringsThemBack() throws Exception
    {
        Bundle bundle = SyncPlugin.getDefault().getBundle();
        ExecutorService pool = syncService().getSyncPool();
        bundle.stop();
        try
        {
            assertTrue(pool.isShutdown());
            // Once stopped, the plugin's service is no longer registered.
            assertNull(FrameworkUtil.getBundle(HostResourceManager.class).getBundleContext()
                .getServiceReference(SynchronizationService.class));
        }
        finally
        {
            // Restarted in finally so later tests in the same runtime still find the plugin.
            bundle.start();
        }
        // A restart builds a new pool instead of reusing the shut one.
        assertNotSame(pool, syncService().getSyncPool());
        assertEquals(1, syncService().getSyncPool().submit(() -> 1).get(10, TimeUnit.SECONDS));
    }

    @Test
    void poolFollowsThePermissionsOfTheHostResourceManager()
    {
        // The test runtime reports 8 processors: ResourcePlan leaves one free, halves that under
        // OVERLOAD and gives 1 under CRITICAL.
        HostResourceManager manager = (HostResourceManager)service(IDtHostResourceManager.class);
        // Cast to ThreadPoolExecutor to read the core and maximum sizes.
        ThreadPoolExecutor pool = (ThreadPoolExecutor)syncService().getSyncPool();
        assertEquals(7, pool.getCorePoolSize());
        try
        {
            manager.setLoadState(SystemLoadState.OVERLOAD);
            assertEquals(3, pool.getCorePoolSize());
            assertEquals(3, pool.getMaximumPoolSize());
            manager.setLoadState(SystemLoadState.CRITICAL);
            assertEquals(1, pool.getCorePoolSize());
            manager.setLoadState(SystemLoadState.NORMAL);
            // Going back to NORMAL restores both sizes.
            assertEquals(7, pool.getCorePoolSize());
            assertEquals(7, pool.getMaximumPoolSize());
        }
        finally
        {
            // Reset even on failure so no other test sees a reduced pool.
            manager.setLoadState(SystemLoadState.NORMAL);
        }
    }
}
