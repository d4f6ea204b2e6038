package com.e1c.langtool.sync.change;

import com.e1c.langtool.platform.ITranslatingProject;

/**
 * Change manager of a translating source project
 */
public interface SourceChangeManager
    extends EditingChangeManager
{
    /**
     * The translating source project whose files this manager marks.
     */
    public ITranslatingProject getProject();
}
