/*
 * Checks that edits in a synchronized source project reach its change manager. An incremental
 * build marks changed, added and removed files, plus the .txt files that depend on a changed or
 * removed .master file. A full build marks every file and a clean build clears the marks. With no
 * build at all, the workspace listener still marks edits. Closing or deleting the translated or
 * the source project moves the equality state and disposes change managers. Each test first calls
 * synchronizedSource, which fills the four fields; every project is deleted after each test.
 */
package com.e1c.langtool.internal.sync;

import static com.e1c.langtool.internal.sync.Fixtures.NATURE;
import static com.e1c.langtool.internal.sync.Fixtures.project;
import static com.e1c.langtool.internal.sync.Fixtures.source;
import static com.e1c.langtool.internal.sync.Fixtures.syncService;
import static com.e1c.langtool.internal.sync.Fixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.sync.EqualityState;
import com.e1c.langtool.sync.SyncStrategy;
import com.e1c.langtool.sync.SynchronizableProject;
import com.e1c.langtool.sync.SynchronizationManager;
import com.e1c.langtool.sync.change.ChangeManager;
import com.e1c.langtool.sync.change.SourceChangeManager;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

/**
 * J6 change tracking by the builder and the workspace listener, J10 closing and deleting projects.
 */
class ChangeTrackingTest
{
    private IProject source;

    private IProject target;

    private SynchronizationManager manager;

    private ChangeManager changes;

    @AfterEach
    void deleteProjects() throws Exception
    {
        Fixtures.deleteAllProjects();
    }

    /**
     * A source synchronized once: x.txt and y.txt depend on x.master and y.master.
     */
    private void synchronizedSource(String name) throws Exception
    {
        // The target is the project named in the source's translated-projects property, so "j6"
        // gives the target "j6.out".
        source = source(name, name + ".out", NATURE);
        for (String file : new String[] { "a.txt", "b.txt", "x.master", "x.txt", "y.master", "y.txt" })
        {
            write(source, file, file);
        }
        // Auto-build is off in Fixtures.source, so the builder runs only on explicit calls like
        // this one.
        source.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
        target = project(name + ".out");
        manager = syncService().getSynchronizationManager(target);
        manager.synchronize(new NullProgressMonitor());
        changes = syncService().getChangeManager(manager.getTranslatedProject());
        // Right after synchronizing nothing is pending, so whatever a test later finds marked
        // comes from its own steps.
        assertTrue(changes.getFilesToUpdate().isEmpty());
    }

    /**
     * Turns project-relative names into workspace full paths of the source project, the form the
     * change manager reports; for example "a.txt" in project j6 gives /j6/a.txt.
     */
    private Set<IPath> paths(String... names)
    {
        return Arrays.stream(names).map(name -> source.getFile(name).getFullPath()).collect(Collectors.toSet());
    }

    @Test
    void incrementalBuildMarksChangedAddedRemovedAndDependentFiles() throws Exception
    {
        synchronizedSource("j6");
        write(source, "a.txt", "changed");
        write(source, "n.txt", "new");
        source.getFile("b.txt").delete(true, null);
        write(source, "x.master", "changed");
        source.getFile("y.master").delete(true, null);
        // Only what the build marks is left to see.
        changes.clear();

        source.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);

        // x.txt was not edited, but Siblings names it as dependent of the changed x.master. In the
        // same way y.txt is to be removed because y.master was deleted. Set.copyOf drops the
        // order, which the check does not rely on.
        assertEquals(paths("a.txt", "n.txt", "x.master", "x.txt"), Set.copyOf(changes.getFilesToUpdate()));
        assertEquals(paths("b.txt", "y.master", "y.txt"), Set.copyOf(changes.getFilesToRemove()));
    }

    @Test
    void fullBuildMarksEveryFileAndCleanBuildClearsTheMarks() throws Exception
    {
        synchronizedSource("full");
        // No file changed since the synchronization, yet the full build marks all six.
        source.build(IncrementalProjectBuilder.FULL_BUILD, null);
        assertEquals(paths("a.txt", "b.txt", "x.master", "x.txt", "y.master", "y.txt"),
            Set.copyOf(changes.getFilesToUpdate()));

        source.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
        assertTrue(changes.getFilesToUpdate().isEmpty());
        assertTrue(changes.getFilesToRemove().isEmpty());
    }

    @Test
    void withAutoBuildOffAChangeReachesTheChangeManagerThroughTheWorkspaceListener() throws Exception
    {
        synchronizedSource("listener");
        write(source, "a.txt", "changed");
        source.getFile("b.txt").delete(true, null);

        // No build was called, so these marks can only come from the workspace listener.
        assertEquals(paths("a.txt"), Set.copyOf(changes.getFilesToUpdate()));
        assertEquals(paths("b.txt"), Set.copyOf(changes.getFilesToRemove()));
        assertEquals(EqualityState.NEED_UPDATE, syncService().getState(target));
    }

    @Test
    void closingTheTranslatedProjectNeedsUpdateAndDeletingItMakesItNotCreated() throws Exception
    {
        synchronizedSource("j10");
        // Closing the target disposes its change manager and only needs an update; deleting it
        // afterwards makes it NOT_CREATED.
        target.close(null);
        assertEquals(EqualityState.NEED_UPDATE, manager.getEqualityState());
        assertTrue(changes.isDisposed());

        target.delete(true, true, null);
        assertEquals(EqualityState.NOT_CREATED, manager.getEqualityState());
    }

    @Test
    void closingTheSourceDisposesItsChangeManagerAndRemovesItsSettings() throws Exception
    {
        synchronizedSource("closed");
        // Setting the strategy stores it, so a preferences node named after the source project
        // exists before the source is closed.
        manager.setSyncStrategy(SyncStrategy.ON_DEMAND);
        SourceChangeManager sourceChanges = syncService().getSourceChangeManager(
            (SynchronizableProject)manager.getTranslatedProject().getSourceProject());
        Preferences settings = SyncPlugin.getDefault().getPreferences().node("SYNCHRONIZATION_SERVICE");
        assertTrue(settings.nodeExists("closed"));

        // Closing the source disposes its source change manager, makes the translated project
        // NOT_CREATED and removes its settings node.
        source.close(null);

        assertTrue(sourceChanges.isDisposed());
        assertEquals(EqualityState.NOT_CREATED, manager.getEqualityState());
        assertFalse(settings.nodeExists("closed"));
    }
}
