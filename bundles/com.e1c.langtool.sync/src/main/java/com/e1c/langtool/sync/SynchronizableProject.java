/*
 * Translating project that counts as synchronizing whenever it has at least one translated
 * project.
 */
package com.e1c.langtool.sync;

import com.e1c.langtool.platform.ITranslatingProject;

public interface SynchronizableProject extends ITranslatingProject {
	
	default boolean isSynchronizing() {
		return !getTranslatedProjects().isEmpty();
	}
}
