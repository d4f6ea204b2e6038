// Stand-in for the host IDE: the nature of translating projects, with nothing to configure.
package stubs.host.services;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * Nature com.e1c.langtool.TranslatingNature.
 */
public class TranslatingNature
    implements IProjectNature
{
    private IProject project;

    @Override
    public void configure()
    {
        // nothing to set up
    }

    @Override
    public void deconfigure()
    {
        // nothing to take down
    }

    @Override
    public IProject getProject()
    {
        return project;
    }

    @Override
    public void setProject(IProject project)
    {
        this.project = project;
    }
}
