// Stand-in for the host IDE's project model: only what this plug-in calls.
package com.e1c.langtool.platform;

import java.util.Collection;

import org.eclipse.core.resources.IProject;

/**
 * A source project that other projects translate.
 */
public interface ITranslatingProject
{
    IProject getProject();

    boolean isTranslating();

    Collection<ITranslatedProject> getTranslatedProjects();
}
