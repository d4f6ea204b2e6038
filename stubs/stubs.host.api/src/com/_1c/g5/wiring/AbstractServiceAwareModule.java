// Stand-in for the host IDE's wiring library: only what this plug-in calls.
package com._1c.g5.wiring;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Guice module whose bindings are OSGi services: {@code bind(X.class).toService()} in
 * {@link #doConfigure()} makes X injectable as the service registered under X, looked up through
 * the plug-in's bundle each time it is injected.
 */
public abstract class AbstractServiceAwareModule
    implements Module
{
    private final Plugin plugin;

    private Binder binder;

    protected AbstractServiceAwareModule(Plugin plugin)
    {
        this.plugin = plugin;
    }

    @Override
    public final void configure(Binder moduleBinder)
    {
        this.binder = moduleBinder;
        doConfigure();
    }

    protected abstract void doConfigure();

    protected <T> ServiceBindingBuilder<T> bind(Class<T> type)
    {
        return new ServiceBindingBuilder<>(type);
    }

    /**
     * Binds one type to its OSGi service.
     */
    protected final class ServiceBindingBuilder<T>
    {
        private final Class<T> type;

        private ServiceBindingBuilder(Class<T> type)
        {
            this.type = type;
        }

        public void toService()
        {
            binder.bind(type).toProvider(new Provider<T>()
            {
                @Override
                public T get()
                {
                    BundleContext context = plugin.getBundle().getBundleContext();
                    ServiceReference<T> reference = context == null ? null : context.getServiceReference(type);
                    T service = reference == null ? null : context.getService(reference);
                    if (service == null)
                    {
                        throw new ProvisionException("No OSGi service is registered for " + type.getName()); //$NON-NLS-1$
                    }
                    return service;
                }
            });
        }
    }
}
