package com.e1c.langtool.internal.sync;

import com.e1c.langtool.sync.SyncStrategy;
import com.e1c.langtool.sync.SynchronizationService;

import java.util.concurrent.ExecutorService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Внутренний сервис синхронизации.
 * 
 * Предназначен для использования другими механизмами в плагине.
 *
 */
public interface InternalSynchronizationService extends SynchronizationService {
    
    /**
     * @return исполнитель задач синхронизации
     */
    ExecutorService getSyncPool();
    
    /**
     * Запустить синхронизацию
     * 
     * @param translatedProject проект
     * @return Job на выполнение
     */
    Job startSync(IProject translatedProject);

    /**
     * Получает стратегию синхронизации
     * 
     * @param srcProject исходный проект
     * @param translated переводимый проект
     * @return стратегия
     */
    SyncStrategy getSyncSettings(IProject srcProject, IProject translated);
    
    /**
     * Обновляет стратегию синхронизации
     * 
     * @param srcProject исходный проект
     * @param translatedProject переводимый или синхронизируемый проект
     * @param settings стратегия
     */
    void updateSyncSettings(IProject srcProject, IProject translatedProject, SyncStrategy settings);

    /**
     * Удалить настройки синхронизации
     * 
     * @param project проект, для которого удаляются настройки
     */
    void removeSyncSettings(IProject project);

    
}
