// Stand-in for the host IDE's project model: a translating (source) project.
package stubs.host.services;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.sync.SynchronizableProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Equal to another translating project of the same IProject.
 */
final class TranslatingProject
    implements SynchronizableProject
{
    private final IProject project;

    TranslatingProject(IProject project)
    {
        this.project = project;
    }

    @Override
    public IProject getProject()
    {
        return project;
    }

    @Override
    public boolean isTranslating()
    {
        try
        {
            return project.isOpen() && project.hasNature(TranslatingProjectManager.TRANSLATING_NATURE);
        }
        catch (CoreException e)
        {
            return false;
        }
    }

    @Override
    public Collection<ITranslatedProject> getTranslatedProjects()
    {
        List<ITranslatedProject> result = new ArrayList<>();
        String names = null;
        try
        {
            if (project.isOpen())
            {
                names = project.getPersistentProperty(TranslatingProjectManager.TRANSLATED_PROJECTS);
            }
        }
        catch (CoreException e)
        {
            // no setting to read
        }
        if (names != null)
        {
            for (String name : names.split(",")) //$NON-NLS-1$
            {
                if (!name.isBlank())
                {
                    result.add(new TranslatedProject(this,
                        ResourcesPlugin.getWorkspace().getRoot().getProject(name.trim())));
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TranslatingProject && ((TranslatingProject)obj).project.equals(project);
    }

    @Override
    public int hashCode()
    {
        return project.hashCode();
    }

    @Override
    public String toString()
    {
        return project.getName();
    }
}
