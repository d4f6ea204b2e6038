/*
 * Makes one SyncSession for each call. A session's createProject makes the translated workspace
 * project exist and be open, and reports a CoreException as its status instead of throwing. Each
 * session has its own concurrent set of skipped paths. Its begin and end hooks do nothing.
 */
package com.e1c.langtool.sync.example;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.sync.SyncSession;
import com.e1c.langtool.sync.SyncSessionFactory;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Sessions whose createProject creates and opens the translated project.
 */
public class ExampleSessionFactory
    implements SyncSessionFactory
{
    /**
     * A new session is made for each call, so skipped paths are never shared between sessions.
     */
    @Override
    public SyncSession createSynSession(ITranslatedProject translatedProject)
    {
        return new SyncSession()
        {
            // The pool's threads add to it concurrently.
            private final Collection<IPath> skipped = ConcurrentHashMap.newKeySet();

            @Override
            public IStatus createProject(IProgressMonitor monitor)
            {
                IProject project = translatedProject.getProject();
                try
                {
                    // The project is created only when absent, but opened either way, since an
                    // existing project may be closed; opening an open project has no effect.
                    if (!project.exists())
                    {
                        project.create(monitor);
                    }
                    project.open(monitor);
                    return Status.OK_STATUS;
                }
                catch (CoreException e)
                {
                    // The caller gets the failure as an error status rather than an exception.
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
        };
    }
}
