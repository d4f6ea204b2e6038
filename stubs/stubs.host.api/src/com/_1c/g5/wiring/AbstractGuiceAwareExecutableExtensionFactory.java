// Stand-in for the host IDE's wiring library: only what this plug-in calls.
package com._1c.g5.wiring;

import com.google.inject.Injector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Executable-extension factory for class attributes written {@code Factory:ClassName}: creates
 * ClassName, loaded from {@link #getBundle()}, through {@link #getInjector()}, so that its
 * injected members are filled.
 */
public abstract class AbstractGuiceAwareExecutableExtensionFactory
    implements IExecutableExtension, IExecutableExtensionFactory
{
    private String className;

    protected abstract Bundle getBundle();

    protected abstract Injector getInjector();

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
    {
        className = data instanceof String ? (String)data : null;
    }

    @Override
    public Object create() throws CoreException
    {
        try
        {
            return getInjector().getInstance(getBundle().loadClass(className));
        }
        catch (ClassNotFoundException | RuntimeException e)
        {
            throw new CoreException(new Status(IStatus.ERROR, getBundle().getSymbolicName(),
                "Cannot create executable extension " + className, e)); //$NON-NLS-1$
        }
    }
}
