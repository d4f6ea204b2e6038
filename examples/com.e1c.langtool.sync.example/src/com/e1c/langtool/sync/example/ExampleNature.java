package com.e1c.langtool.sync.example;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * Nature of the example's source projects, the one its session factory is contributed for.
 */
public class ExampleNature
    implements IProjectNature
{
    public static final String ID = "com.e1c.langtool.sync.example.nature"; //$NON-NLS-1$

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
