// Stand-in for the host IDE's project model: only what this plug-in calls.
package com.e1c.langtool.platform;

import org.eclipse.core.resources.IProject;

/**
 * A project that holds the translation of a translating project; it may not exist yet.
 */
public interface ITranslatedProject
{
    ITranslatingProject getSourceProject();

    IProject getProject();

    String getProjectName();

    boolean isTranslated();
}
