// Stand-in for the host IDE's project model: only what this plug-in calls.
package com.e1c.langtool.platform;

import org.eclipse.core.resources.IProject;

/**
 * OSGi service of the host IDE: the translated project a workspace project stands for.
 */
public interface ITranslatedProjectManager
{
    ITranslatedProject getProject(IProject project);
}
