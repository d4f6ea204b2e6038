package com.e1c.langtool.sync.change;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * Class to handle scheduled synchronization directory
 */
public interface EditingChangeManager
{
    /**
     * Dispose manager
     */
    public void dispose();

    /**
     * Returns true if manager is disposed or false otherwise
     */
    public boolean isDisposed();

    /**
     * Clears all change info.
     */
    public void clear();

    /**
     * Mutes manager. All events sent to muted manager will be stored in memory
     */
    public void mute();

    /**
     * Returns true if manager is muted
     */
    public boolean isMuted();

    /**
     * Unmutes manager and generates change events for all accumulated events
     */
    public void unmute();

    /**
     * Unmutes manager and generates change events for all accumulated events
     * 
     * @param eventToAdd
     *            event to add to scheduled events
     */
    public void unmute(ChangeEvent eventToAdd);

    /**
     * Mark file to update (register update)
     * 
     * @param file
     *            translatable file which need to be registered as updated
     */
    public void markToSynchronize(IFile file);

    /**
     * Report about file move and register new path as updated
     * 
     * @param oldFile
     *            old file (before move)
     * @param newFile
     *            new file (after move)
     */
    public void moved(IFile oldFile, IFile newFile);

    /**
     * Mark file to remove
     * 
     * @param file
     *            translatable file which need to be removed (have to remove all translations)
     */
    public void markToRemove(IFile file);

    /**
     * Mark file to update (register update)
     * 
     * @param path
     *            path to file to mark for synchronization
     */
    public void markToSynchronize(IPath path);

    /**
     * Mark file path to delete
     * 
     * @param path
     *            path to file to mark for removal
     */
    public void markToRemove(IPath path);

    /**
     * Add post change listener
     */
    public void addPostChangeListener(PostChangeListener listener);

    /**
     * Removes post change listener
     */
    public void removePostChangeListener(PostChangeListener listener);
}
