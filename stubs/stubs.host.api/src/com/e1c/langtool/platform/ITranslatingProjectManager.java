// Stand-in for the host IDE's project model: only what this plug-in calls.
package com.e1c.langtool.platform;

import org.eclipse.core.resources.IProject;

/**
 * OSGi service of the host IDE: the translating-project view of any workspace project.
 */
public interface ITranslatingProjectManager
{
    ITranslatingProject getProject(IProject project);
}
