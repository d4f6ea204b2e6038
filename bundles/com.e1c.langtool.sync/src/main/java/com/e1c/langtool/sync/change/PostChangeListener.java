package com.e1c.langtool.sync.change;

public interface PostChangeListener
{
    public enum ChangeEventType
    {
        /** Fired after clear() method was called */
        Cleared,

        /** Fired after file was marked to synchronize */
        MarkToSynchronize,

        /** Fired after file was marked to remove */
        MarkToRemove,

        /** Fired after file was marked as synchronized */
        MarkSynchronized,

        /** Fired after file was marked as removed */
        MarkRemoved
    }

    /**
     * Called after the manager changed; events raised while muted are held and delivered on
     * unmute.
     */
    public void changed(ChangeEvent changeEvent);
}
