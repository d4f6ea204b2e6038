// Stand-in for the host IDE: registers the services it would hand in to the plug-in.
package stubs.host.services;

import com._1c.g5.v8.dt.core.platform.management.IDtHostResourceManager;
import com.e1c.langtool.platform.ITranslatedProjectManager;
import com.e1c.langtool.platform.ITranslatingProjectManager;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the two project managers and the host resource manager as OSGi services. The bundle
 * must start before com.e1c.langtool.sync, which takes them at its own start.
 */
public class Activator
    implements BundleActivator
{
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    @Override
    public void start(BundleContext context)
    {
        registrations.add(context.registerService(ITranslatingProjectManager.class, new TranslatingProjectManager(), null));
        registrations.add(context.registerService(ITranslatedProjectManager.class, new TranslatedProjectManager(), null));
        registrations.add(context.registerService(IDtHostResourceManager.class, new HostResourceManager(), null));
    }

    @Override
    public void stop(BundleContext context)
    {
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
    }
}
