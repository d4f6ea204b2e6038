package com.e1c.langtool.internal.sync;

import com._1c.g5.wiring.AbstractGuiceAwareExecutableExtensionFactory;
import com.google.inject.Injector;

import org.osgi.framework.Bundle;

/**
 * Фабрика для создания исполняемых расширений.
 * 
 * Использует стандартную аннотацию внедрения (JSR330) для инъекции зависимостей
 * в создаваемые классы.
 *
 */
public class ExecutableExtensionFactory extends AbstractGuiceAwareExecutableExtensionFactory {

    /* (non-Javadoc)
     * @see com._1c.g5.wiring.AbstractGuiceAwareExecutableExtensionFactory#getBundle()
     */
    @Override
    protected Bundle getBundle() {
        // Extensions are created within this plugin's bundle, so classes named in its extension
        // points are loaded from here.
        return SyncPlugin.getDefault().getBundle();
    }

    /* (non-Javadoc)
     * @see com._1c.g5.wiring.AbstractGuiceAwareExecutableExtensionFactory#getInjector()
     */
    @Override
    protected Injector getInjector() {
        // The plugin's own injector fills the @Inject members of each created extension with this
        // plugin's bindings.
        return SyncPlugin.getDefault().getInjector();
    }
}
