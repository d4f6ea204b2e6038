package com.e1c.langtool.internal.sync;

import com._1c.g5.v8.dt.core.platform.management.IDtHostResourceManager;
import com._1c.g5.wiring.AbstractServiceAwareModule;
import com.e1c.langtool.platform.ITranslatedProjectManager;
import com.e1c.langtool.platform.ITranslatingProjectManager;

import org.eclipse.core.runtime.Plugin;

/**
 * Модуль, задающий от каких сервисов зависит данный плагин.
 * 
 * Любые вставки сервисов в классы данного плагина следует добавить сюда. 
 * Рекомендации по использованию сервисов см. в javadoc {@link AbstractServiceAwareModule}.
 *
 */
class ExternalDependenciesModule extends AbstractServiceAwareModule {

    public ExternalDependenciesModule(Plugin plugin) {
        super(plugin);
    }

    /* (non-Javadoc)
     * @see com._1c.g5.wiring.AbstractServiceAwareModule#doConfigure()
     */
    @Override
    protected void doConfigure() {
        // Each interface injected anywhere in this plugin must be bound here; toService resolves
        // it from the OSGi service registry, not from a local implementation.
        bind(ITranslatedProjectManager.class).toService();
        
        bind(ITranslatingProjectManager.class).toService();
        bind(IDtHostResourceManager.class).toService();
        
    }

}
