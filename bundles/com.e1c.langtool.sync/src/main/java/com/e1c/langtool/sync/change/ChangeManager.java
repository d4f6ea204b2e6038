package com.e1c.langtool.sync.change;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Manager to track file paths to update or remove
 *
 */
public interface ChangeManager
    extends EditingChangeManager
{
    /**
     * Initialize manager
     *
     * @param monitor
     */
    public void initialize(IProgressMonitor monitor);

    /**
     * Returns true if manager is started or false otherwise
     */
    public boolean isInitialized();

    /**
     * Returns collection of relative file paths which need to update files
     */
    public Collection<IPath> getFilesToUpdate();

    /**
     * Returns collection of relative file paths which need to be removed
     */
    public Collection<IPath> getFilesToRemove();

    /**
     * Mark path as synchronized
     * 
     * @param path
     *            relative path to project
     */
    public void markSynchronized(IPath path);

    /**
     * Mark path as removed
     * 
     * @param path
     *            relative path to project
     */
    public void markRemoved(IPath path);
}
