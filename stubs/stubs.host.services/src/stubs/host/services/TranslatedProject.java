// Stand-in for the host IDE's project model: a translated project.
package stubs.host.services;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;

import org.eclipse.core.resources.IProject;

/**
 * A project that its source lists; translated while the source is translating. Equal to another
 * translated project of the same IProject.
 */
final class TranslatedProject
    implements ITranslatedProject
{
    private final TranslatingProject source;

    private final IProject project;

    TranslatedProject(TranslatingProject source, IProject project)
    {
        this.source = source;
        this.project = project;
    }

    @Override
    public ITranslatingProject getSourceProject()
    {
        return source;
    }

    @Override
    public IProject getProject()
    {
        return project;
    }

    @Override
    public String getProjectName()
    {
        return project.getName();
    }

    @Override
    public boolean isTranslated()
    {
        return source.isTranslating();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TranslatedProject && ((TranslatedProject)obj).project.equals(project);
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
