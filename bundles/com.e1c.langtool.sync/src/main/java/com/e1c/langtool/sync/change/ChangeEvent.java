/*
 * Event carrying a change type and a project-relative path, with the editing change manager that
 * raised it as its source.
 */
package com.e1c.langtool.sync.change;

import java.util.EventObject;

import org.eclipse.core.runtime.IPath;

public class ChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = -9036116751342319082L;

    private final PostChangeListener.ChangeEventType type;

    private final IPath path;

    public ChangeEvent(EditingChangeManager source, PostChangeListener.ChangeEventType type, IPath path)
    {
        // EventObject throws IllegalArgumentException for a null source.
        super(source);
        this.type = type;
        this.path = path;
    }

    public EditingChangeManager getManager()
    {
        // The constructor accepts only an EditingChangeManager as source, so this cast returns
        // what was passed in.
        return (EditingChangeManager)getSource();
    }

    public PostChangeListener.ChangeEventType getType()
    {
        return type;
    }

    public IPath getPath()
    {
        return path;
    }
}
