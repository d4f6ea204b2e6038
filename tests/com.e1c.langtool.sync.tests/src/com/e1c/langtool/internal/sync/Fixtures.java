/*
 * Static helpers the tests share. They reach OSGi services through the host stubs bundle, create
 * source projects with natures, the sync builder and the translated-projects property, and read
 * and write files as UTF-8. They also collect platform log messages and delete every project after
 * a test. Creating a source turns workspace auto-build off, so the builder runs only when a test
 * calls build, while workspace change events still fire.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.sync.SynchronizationBuilder;
import com.e1c.langtool.sync.SynchronizationService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import stubs.host.services.HostResourceManager;
import stubs.host.services.TranslatingProjectManager;

/**
 * Workspace set-up shared by the tests.
 */
final class Fixtures
{
    /**
     * The test nature; tests pass it to source, which always puts the translating nature ahead of
     * it.
     */
    static final String NATURE = "com.e1c.langtool.sync.tests.nature"; //$NON-NLS-1$

    private Fixtures()
    {
    }

    static <T> T service(Class<T> type)
    {
        // Uses the context of the bundle holding HostResourceManager and returns the service
        // registered under the requested type.
        BundleContext context = FrameworkUtil.getBundle(HostResourceManager.class).getBundleContext();
        return type.cast(context.getService(context.getServiceReference(type)));
    }

    static InternalSynchronizationService syncService()
    {
        // The published service must be the internal implementation; any other class fails this
        // cast.
        return (InternalSynchronizationService)service(SynchronizationService.class);
    }

    static IProject project(String name)
    {
        // Returns only a handle; the project need not exist.
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    /**
     * An open source project with the translating nature, the given natures and the builder,
     * translated by the projects named, comma separated, in translated. Auto-build is turned off,
     * so builds run when a test asks for them.
     */
    static IProject source(String name, String translated, String... natures) throws Exception
    {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription workspaceDescription = workspace.getDescription();
        // A workspace-wide setting, set again on every call.
        workspaceDescription.setAutoBuilding(false);
        workspace.setDescription(workspaceDescription);

        IProject project = project(name);
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        // The translating nature goes first, followed by the given natures in order: natures
        // {OTHER, NATURE} give {translating, OTHER, NATURE}. RegistriesTest depends on that order.
        String[] ids = new String[natures.length + 1];
        ids[0] = TranslatingProjectManager.TRANSLATING_NATURE;
        System.arraycopy(natures, 0, ids, 1, natures.length);
        description.setNatureIds(ids);
        ICommand builder = description.newCommand();
        builder.setBuilderName(SynchronizationBuilder.BUILDER_ID);
        // The build spec is replaced, leaving the sync builder as its single command.
        description.setBuildSpec(new ICommand[] { builder });
        project.setDescription(description, null);
        // The TranslatingProjectManager stub reads this list; an empty string names no translated
        // project.
        project.setPersistentProperty(TranslatingProjectManager.TRANSLATED_PROJECTS, translated);
        return project;
    }

    /**
     * A translated project that has lost its source project.
     */
    static ITranslatedProject withoutSource(IProject project)
    {
        // Has no source and is not translated, for checking what a manager does with an orphaned
        // target.
        return new ITranslatedProject()
        {
            @Override
            public ITranslatingProject getSourceProject()
            {
                return null;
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
                return false;
            }
        };
    }

    static IFile write(IProject project, String path, String text) throws Exception
    {
        return Contributions.write(project.getFile(path), text);
    }

    static String read(IFile file) throws Exception
    {
        try (InputStream in = file.getContents())
        {
            // Reads the whole file; try-with-resources closes the stream even if decoding fails.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The messages the platform log gets while the action runs.
     */
    static List<String> logged(Callable<?> action) throws Exception
    {
        // Synchronized because the listener may be called from job threads while the action runs.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        ILogListener log = (status, plugin) -> messages.add(status.getMessage());
        Platform.addLogListener(log);
        try
        {
            action.call();
        }
        finally
        {
            // Removed in finally so the listener never outlives the call, even when the action
            // throws; later log entries are not collected.
            Platform.removeLogListener(log);
        }
        return messages;
    }

    static void deleteAllProjects() throws Exception
    {
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
        {
            // Forces the delete and removes the content on disk, so a test can reuse a project
            // name.
            project.delete(true, true, null);
        }
    }
}
