/*
 * Looks up, per file, the resource synchronizers and the dependent content computers that apply to
 * it, and gives existence checks so callers can skip the lookups. It also reports a file's
 * synchronize priority and lists every registered entry.
 */
package com.e1c.langtool.sync;

import java.util.Collection;

import org.eclipse.core.resources.IFile;

public interface SynchronizerRegistry
{
    public static final int DEFAULT_PRIORITY = 10000;

    public Collection<ResourceSynchronizer> getSynchronizers(IFile file);

    public boolean synchronizerExist(IFile file);

    public int getSynchronizePriority(IFile file);

    public Collection<ResourceSynchronizer> getAllSynchronizers();

    public boolean dependentContentComputerExist(IFile file);

    public Collection<DependentContentComputer> getDependentContentComputers(IFile file);

    public Collection<DependentContentComputer> getAllDependentContentComputers();
}
