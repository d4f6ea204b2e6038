/*
 * Test classes the fragment contributes to the sync plugin: two session factories, the session
 * they make, a dependent-content computer and two resource synchronizers. The service asks a
 * factory for a Session per translated project, and the Session creates and opens the target
 * project. Each synchronizer reads one source file and writes an output into the target at a path
 * derived from the source path, returning that file. Siblings tells the service which .txt file
 * follows a .master file. The write helper is shared with Fixtures.
 */
package com.e1c.langtool.internal.sync;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.sync.DependentContentComputer;
import com.e1c.langtool.sync.ResourceSynchronizer;
import com.e1c.langtool.sync.SyncSession;
import com.e1c.langtool.sync.SyncSessionFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The classes fragment.xml contributes.
 */
public final class Contributions
{
    private Contributions()
    {
    }

    /**
     * Creates the file or replaces its contents with the UTF-8 bytes of text. It returns the same
     * file so a synchronizer can put it straight into its result list.
     */
    static IFile write(IFile file, String text) throws CoreException
    {
        ByteArrayInputStream content = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        if (file.exists())
        {
            file.setContents(content, true, false, null);
        }
        else
        {
            file.create(content, true, null);
        }
        return file;
    }

    /**
     * Sessions that create and open the translated project.
     */
    public static class Sessions
        implements SyncSessionFactory
    {
        @Override
        public SyncSession createSynSession(ITranslatedProject translatedProject)
        {
            // Every call gives a new Session that remembers this factory; RegistriesTest reads it
            // back to tell which factory a nature selected.
            return new Session(this, translatedProject);
        }
    }

    /**
     * The factory of the other test nature.
     */
    public static class OtherSessions
        extends Sessions
    {
    }

    /**
     * Session that creates and opens the target project and frames nothing around a sync
     * operation.
     */
    static final class Session
        implements SyncSession
    {
        /**
         * Package-visible so tests can see which factory made the session.
         */
        final SyncSessionFactory factory;

        private final ITranslatedProject translatedProject;

        /**
         * A concurrent key set, so adding from several threads needs no locking; getSkipped hands
         * out this same set, not a copy.
         */
        private final Collection<IPath> skipped = ConcurrentHashMap.newKeySet();

        Session(SyncSessionFactory factory, ITranslatedProject translatedProject)
        {
            this.factory = factory;
            this.translatedProject = translatedProject;
        }

        @Override
        public IStatus createProject(IProgressMonitor monitor)
        {
            IProject project = translatedProject.getProject();
            try
            {
                // Created only when absent and then opened in both cases, so an existing but
                // closed target is reopened. A failure comes back as the returned status rather
                // than as an exception.
                if (!project.exists())
                {
                    project.create(monitor);
                }
                project.open(monitor);
                return Status.OK_STATUS;
            }
            catch (CoreException e)
            {
                return e.getStatus();
            }
        }

        @Override
        public Collection<IPath> getSkipped()
        {
            return skipped;
        }

        @Override
        public void beginSyncOperation()
        {
            // nothing to frame
        }

        @Override
        public void endSyncOperation()
        {
            // nothing to frame
        }
    }

    /**
     * Names the .txt file beside a .master file: to synchronize while the master changes, to
     * remove when it is removed.
     */
    public static class Siblings
        implements DependentContentComputer
    {
        @Override
        public Collection<IFile> computeDependentContentToSynchronize(IFile source, boolean sourceRemoved,
            IProgressMonitor monitor)
        {
            // For a changed x.master this gives x.txt to synchronize; for a removed one it gives
            // nothing, and computeDependentContentToRemove gives x.txt instead.
            return sourceRemoved ? List.of() : List.of(sibling(source));
        }

        @Override
        public Collection<IFile> computeDependentContentToRemove(IFile source, boolean sourceRemoved,
            IProgressMonitor monitor)
        {
            return sourceRemoved ? List.of(sibling(source)) : List.of();
        }

        private static IFile sibling(IFile source)
        {
            // Same folder and project as the source, with only the extension swapped:
            // folder/x.master gives folder/x.txt.
            return source.getProject().getFile(source.getProjectRelativePath().removeFileExtension().addFileExtension("txt")); //$NON-NLS-1$
        }
    }

    /**
     * Writes the upper-case text at the same path; an empty file gives no output, and a file that
     * reads "slow" takes a second first.
     */
    public static class UpperCase
        implements ResourceSynchronizer
    {
        @Override
        public String getId()
        {
            return "tests.upper"; //$NON-NLS-1$
        }

        @Override
        public Collection<IResource> synchronize(IFile sourceFile, ITranslatingProject sourceProject,
            ITranslatedProject target, SyncSession session, IProgressMonitor monitor)
        {
            try
            {
                String text = Fixtures.read(sourceFile);
                // The sleep comes before the cancel check, so a job cancelled during that second
                // writes nothing and returns empty.
                if ("slow".equals(text)) //$NON-NLS-1$
                {
                    Thread.sleep(1000);
                }
                // Either case returns no resource and leaves any existing target file untouched.
                if (text.isEmpty() || monitor.isCanceled())
                {
                    return Collections.emptyList();
                }
                // Locale.ROOT keeps the result independent of the default locale; "alpha" at a.txt
                // becomes "ALPHA" at a.txt in the target.
                return List.of(write(target.getProject().getFile(sourceFile.getProjectRelativePath()),
                    text.toUpperCase(Locale.ROOT)));
            }
            catch (Exception e)
            {
                // The interface method declares no checked exceptions, so read and write failures
                // are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Copies the file to the same path with ".copy" added.
     */
    public static class Copy
        implements ResourceSynchronizer
    {
        @Override
        public String getId()
        {
            return "tests.copy"; //$NON-NLS-1$
        }

        @Override
        public Collection<IResource> synchronize(IFile sourceFile, ITranslatingProject sourceProject,
            ITranslatedProject target, SyncSession session, IProgressMonitor monitor)
        {
            try
            {
                // Appending to the IPath uses its string form, so a/b.txt becomes a/b.txt.copy in
                // the target.
                return List.of(write(target.getProject().getFile(sourceFile.getProjectRelativePath() + ".copy"), //$NON-NLS-1$
                    Fixtures.read(sourceFile)));
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
