/*
 * Maps each source file to the same project-relative path in the translated project and writes its
 * text upper-cased. ExampleApplication also uses read and write, to compare and fill source files.
 * Both read and write use UTF-8, and write creates missing parent folders first. A read or write
 * failure during synchronize becomes an IllegalStateException naming the source file.
 */
package com.e1c.langtool.sync.example;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.sync.ResourceSynchronizer;
import com.e1c.langtool.sync.SyncSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "Translates" a text file by writing it in upper case at the same project-relative path of the
 * translated project. What a removed source produced is deleted by the service from its cache.
 */
public class UpperCaseSynchronizer
    implements ResourceSynchronizer
{
    @Override
    public String getId()
    {
        return "com.e1c.langtool.sync.example.upperCase"; //$NON-NLS-1$
    }

    @Override
    public Collection<IResource> synchronize(IFile sourceFile, ITranslatingProject sourceProject,
        ITranslatedProject target, SyncSession session, IProgressMonitor monitor)
    {
        // For example, src/a.txt of the source maps to src/a.txt of the translated project,
        // whatever the two projects are named.
        IFile output = target.getProject().getFile(sourceFile.getProjectRelativePath());
        try
        {
            // Locale.ROOT gives the same result on every machine; under a Turkish default locale,
            // i would become a dotted capital I.
            write(output, read(sourceFile).toUpperCase(Locale.ROOT), monitor);
        }
        catch (CoreException | IOException e)
        {
            throw new IllegalStateException("Cannot translate " + sourceFile.getFullPath(), e); //$NON-NLS-1$
        }
        // The single output file is reported as what this source produced.
        return List.of(output);
    }

    static String read(IFile file) throws IOException, CoreException
    {
        try (InputStream in = file.getContents())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void write(IFile file, String text, IProgressMonitor monitor) throws CoreException
    {
        ByteArrayInputStream content = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        if (file.exists())
        {
            // force is true, so the write goes ahead even if the file is out of sync with the file
            // system; false keeps no local history.
            file.setContents(content, true, false, monitor);
            return;
        }
        createFolders(file.getParent(), monitor);
        file.create(content, true, monitor);
    }

    private static void createFolders(IContainer container, IProgressMonitor monitor) throws CoreException
    {
        // Projects and the workspace root are not IFolder, so the recursion stops there, as it
        // does at the first existing folder.
        if (container instanceof IFolder && !container.exists())
        {
            // The parent is created first, so folders are made top-down from the nearest existing
            // ancestor.
            createFolders(container.getParent(), monitor);
            ((IFolder)container).create(true, true, monitor);
        }
    }
}
