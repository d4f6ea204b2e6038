// Stand-in for the host IDE's translating project manager.
package stubs.host.services;

import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Answers for every project. A project is translating when it is open and has the nature
 * {@link #TRANSLATING_NATURE}; its translated projects are the project names listed, comma
 * separated, in its persistent property {@link #TRANSLATED_PROJECTS}, whether those projects
 * exist yet or not.
 */
public class TranslatingProjectManager
    implements ITranslatingProjectManager
{
    public static final String TRANSLATING_NATURE = "com.e1c.langtool.TranslatingNature"; //$NON-NLS-1$

    public static final QualifiedName TRANSLATED_PROJECTS =
        new QualifiedName("stubs.host.services", "translatedProjects"); //$NON-NLS-1$ //$NON-NLS-2$

    @Override
    public ITranslatingProject getProject(IProject project)
    {
        return new TranslatingProject(project);
    }
}
