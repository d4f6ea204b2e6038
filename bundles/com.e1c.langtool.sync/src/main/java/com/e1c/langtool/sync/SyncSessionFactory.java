/*
 * Creates a SyncSession for one translated project.
 */
package com.e1c.langtool.sync;

import com.e1c.langtool.platform.ITranslatedProject;

public interface SyncSessionFactory {

	SyncSession createSynSession(ITranslatedProject translatedProject);

}
