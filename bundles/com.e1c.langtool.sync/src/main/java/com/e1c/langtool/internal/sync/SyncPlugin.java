/*
 * Runs the sync bundle's life cycle and also offers static logging helpers and the plug-in's
 * preference node. start sets the static instance, builds the Guice injector from ServiceModule
 * and ExternalDependenciesModule, activates SynchronizationService and then publishes three types,
 * keeping each registration. stop undoes this in reverse order: it unregisters, deactivates, then
 * clears the injector and the static instance. getDefault and getInjector give null before start
 * and after stop.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.sync.SyncCacheProvider;
import com.e1c.langtool.sync.SynchronizationService;
import com.e1c.langtool.sync.SynchronizerRegistry;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle activator. Builds the injector, activates the synchronization service and publishes the
 * shared services of ServiceModule in the OSGi service registry.
 */
public class SyncPlugin
    extends Plugin
{
    public static final String PLUGIN_ID = "com.e1c.langtool.sync"; //$NON-NLS-1$

    private static SyncPlugin plugin;

    private Injector injector;

    /**
     * Registrations made by publish, kept so that stop can withdraw each one before the service is
     * deactivated.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    public static SyncPlugin getDefault()
    {
        return plugin;
    }

    public static void log(IStatus status)
    {
        Platform.getLog(SyncPlugin.class).log(status);
    }

    public static void logError(Throwable throwable)
    {
        // The throwable's message becomes the status message, and it may be null.
        log(createErrorStatus(throwable.getMessage(), throwable));
    }

    public static IStatus createErrorStatus(String message, Throwable throwable)
    {
        return new Status(IStatus.ERROR, PLUGIN_ID, message, throwable);
    }

    public static IStatus createWarningStatus(String message)
    {
        return new Status(IStatus.WARNING, PLUGIN_ID, message);
    }

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Set before the injector is built, so getDefault is already non-null while the modules
        // and the activated service run.
        plugin = this;
        injector = Guice.createInjector(new ServiceModule(), new ExternalDependenciesModule(this));
        // Activated before it is published, so an OSGi client is never handed a service that has
        // not been activated.
        injector.getInstance(SynchronizationService.class).activate();

        publish(context, SynchronizationService.class);
        publish(context, SynchronizerRegistry.class);
        publish(context, SyncCacheProvider.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        // Services are withdrawn before deactivate, so no client can look up a service that has
        // already been deactivated.
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
        injector.getInstance(SynchronizationService.class).deactivate();
        injector = null;
        plugin = null;
        super.stop(context);
    }

    public Injector getInjector()
    {
        return injector;
    }

    /**
     * Instance-scope node of this plug-in, where the sync settings are kept.
     */
    public IEclipsePreferences getPreferences()
    {
        return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
    }

    private <T> void publish(BundleContext context, Class<T> type)
    {
        // Registered with no service properties; the registration is kept for stop.
        registrations.add(context.registerService(type, injector.getInstance(type), null));
    }
}
