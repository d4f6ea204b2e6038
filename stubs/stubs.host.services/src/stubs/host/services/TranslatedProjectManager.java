// Stand-in for the host IDE's translated project manager.
package stubs.host.services;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatedProjectManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Finds the translating project of the workspace that lists the given project; null when none
 * does.
 */
public class TranslatedProjectManager
    implements ITranslatedProjectManager
{
    @Override
    public ITranslatedProject getProject(IProject project)
    {
        for (IProject candidate : ResourcesPlugin.getWorkspace().getRoot().getProjects())
        {
            for (ITranslatedProject translated : new TranslatingProject(candidate).getTranslatedProjects())
            {
                if (translated.getProject().equals(project))
                {
                    return translated;
                }
            }
        }
        return null;
    }
}
