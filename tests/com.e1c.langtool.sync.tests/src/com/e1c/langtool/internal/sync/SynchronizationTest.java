/*
 * Tests the synchronization service on workspace projects. A source project with the test nature
 * names one or more translated projects, and synchronizing copies its text files there,
 * upper-cased or renamed by per-file synchronizers. Each test builds or synchronizes, then checks
 * the output files, the status messages, the equality state, state-change events and the sync
 * cache that maps each source path to the outputs it produced. Two tests work without a workspace:
 * one round-trips a StateChangeEvent through Java serialization, and one hammers an
 * InMemorySyncCacheEditor from several threads.
 */
package com.e1c.langtool.internal.sync;

import static com.e1c.langtool.internal.sync.Fixtures.NATURE;
import static com.e1c.langtool.internal.sync.Fixtures.project;
import static com.e1c.langtool.internal.sync.Fixtures.read;
import static com.e1c.langtool.internal.sync.Fixtures.service;
import static com.e1c.langtool.internal.sync.Fixtures.source;
import static com.e1c.langtool.internal.sync.Fixtures.syncService;
import static com.e1c.langtool.internal.sync.Fixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.sync.EqualityState;
import com.e1c.langtool.sync.StateChangeEvent;
import com.e1c.langtool.sync.StateChangeListener;
import com.e1c.langtool.sync.SyncCache;
import com.e1c.langtool.sync.SyncCacheProvider;
import com.e1c.langtool.sync.SynchronizationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J2 synchronizing one project, J3 all projects, J4 states and their listeners, J9 the sync cache.
 */
class SynchronizationTest
{
    /**
     * Projects created by one test would otherwise still exist when the next test creates projects
     * with its own names, so every test ends by removing all of them.
     */
    @AfterEach
    void deleteProjects() throws Exception
    {
        Fixtures.deleteAllProjects();
    }

    /**
     * Looks up the manager the service keeps for the translated project and runs it in the calling
     * thread, returning its status rather than throwing.
     */
    private static IStatus synchronize(IProject target)
    {
        return syncService().getSynchronizationManager(target).synchronize(new NullProgressMonitor());
    }

    /**
     * An incremental build of the source is what moves its translated projects out of
     * SYNCHRONIZED, as the state assertions after each build show.
     */
    private static void build(IProject source) throws Exception
    {
        source.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    }

    /**
     * The second half edits, deletes and empties source files to show that a later synchronization
     * updates, removes and forgets outputs.
     */
    @Test
    void synchronizeCreatesTheProjectRecordsOutputsAndLeavesNoStaleOnes() throws Exception
    {
        IProject source = source("j2", "j2.out", NATURE);
        IFile a = write(source, "a.txt", "alpha");
        IFile b = write(source, "b.txt", "beta");
        write(source, "c.txt", "gamma");
        write(source, "d.bin", "no synchronizer");
        // The first build is a full one; later builds hand on each change.
        build(source);
        IProject target = project("j2.out");
        IStatus[] status = new IStatus[1];
        // The status is written through a one-element array because the lambda may only capture
        // effectively final locals; the returned list holds the log messages seen during the call.
        List<String> logged = Fixtures.logged(() -> status[0] = synchronize(target));

        assertTrue(status[0].isOK());
        assertEquals(Messages.ProjectSynchronization_Synchronization_successful, status[0].getMessage());
        assertTrue(target.isOpen());
        assertEquals("ALPHA", read(target.getFile("a.txt")));
        assertEquals("GAMMA", read(target.getFile("c.txt")));
        assertFalse(target.getFile("d.bin").exists());
        // d.bin has no matching synchronizer, so nothing is written for it and a message naming
        // its full path is expected instead.
        assertTrue(logged.stream().anyMatch(m -> m.contains("No synchronizer") && m.contains("/j2/d.bin")), logged::toString);
        SyncCache cache = service(SyncCacheProvider.class).getSyncCache(target);
        // Source lookups use the full workspace path such as /j2/b.txt, while outputs come back
        // relative to the translated project.
        assertEquals(Set.of(new Path("b.txt")), Set.copyOf(cache.getSynchronizedResources(b.getFullPath())));
        assertEquals(EqualityState.SYNCHRONIZED, syncService().getState(target));

        write(source, "a.txt", "alpha two");
        b.delete(true, null);
        // An empty source produces no output, so the earlier c.txt in the target must be removed
        // rather than left stale.
        write(source, "c.txt", "");
        build(source);
        assertEquals(EqualityState.NEED_UPDATE, syncService().getState(target));
        assertTrue(synchronize(target).isOK());

        assertEquals("ALPHA TWO", read(target.getFile("a.txt")));
        assertFalse(target.getFile("b.txt").exists());
        assertFalse(target.getFile("c.txt").exists());
        // Deleting b.txt drops its cache entry too, so the lookup gives an empty collection, not
        // null.
        assertTrue(cache.getSynchronizedResources(b.getFullPath()).isEmpty());
        assertEquals(Set.of(new Path("a.txt")), Set.copyOf(cache.getSynchronizedResources(a.getFullPath())));
        assertEquals(EqualityState.SYNCHRONIZED, syncService().getState(target));
    }

    /**
     * A monitor that is already cancelled stops the run before the pending change is written, so
     * the target keeps the first output and stays out of date.
     */
    @Test
    void cancelledMonitorGivesTheCanceledMessageAndLeavesTheFilePending() throws Exception
    {
        IProject source = source("cancel", "cancel.out", NATURE);
        write(source, "a.txt", "alpha");
        IProject target = project("cancel.out");
        // The first synchronization succeeds without a prior build, which gives the later change a
        // known starting point.
        assertTrue(synchronize(target).isOK());
        write(source, "a.txt", "slow");
        build(source);

        NullProgressMonitor monitor = new NullProgressMonitor();
        monitor.setCanceled(true);
        IStatus status = syncService().getSynchronizationManager(target).synchronize(monitor);

        assertEquals(Messages.ProjectSynchronization_Synchronization_canceled_by_user, status.getMessage());
        assertEquals(EqualityState.NEED_UPDATE, syncService().getState(target));
        assertEquals("ALPHA", read(target.getFile("a.txt")));
    }

    /**
     * A ProjectSynchronization built by hand whose translated project has no source must report an
     * ERROR whose message names that project.
     */
    @Test
    void aTranslatedProjectWithoutASourceGetsAnErrorStatus()
    {
        ProjectSynchronization orphan = new ProjectSynchronization(syncService());
        orphan.setTranslatedProject(Fixtures.withoutSource(project("orphan")));
        IStatus status = orphan.synchronize(new NullProgressMonitor());
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertTrue(status.getMessage().contains("orphan"), status.getMessage());
    }

    @Test
    void syncAllProjectsSynchronizesEveryTranslatedProjectOfEverySynchronizingSource() throws Exception
    {
        // A comma-separated list gives one source several translated projects, here one.x and
        // one.y.
        IProject one = source("one", "one.x,one.y", NATURE);
        write(one, "a.txt", "one");
        IProject two = source("two", "two.x", NATURE);
        write(two, "b.txt", "two");

        syncService().syncAllProjects(new NullProgressMonitor());

        assertEquals("ONE", read(project("one.x").getFile("a.txt")));
        assertEquals("ONE", read(project("one.y").getFile("a.txt")));
        assertEquals("TWO", read(project("two.x").getFile("b.txt")));
        assertEquals(EqualityState.SYNCHRONIZED, syncService().getState(project("one.y")));

        write(one, "a.txt", "uno");
        build(one);
        // The asynchronous variant schedules work as jobs, and Job.getJobManager().join waits for
        // every job whose family is the given manager, so each manager acts as the family for its
        // own project.
        syncService().startSyncAllProjects();
        for (String name : List.of("one.x", "one.y", "two.x"))
        {
            Job.getJobManager().join(syncService().getSynchronizationManager(project(name)), null);
        }
        assertEquals("UNO", read(project("one.x").getFile("a.txt")));
        assertEquals("UNO", read(project("one.y").getFile("a.txt")));
        assertEquals(EqualityState.SYNCHRONIZED, syncService().getState(project("one.x")));
    }

    /**
     * After the listener is removed, a further synchronization must leave the recorded list
     * unchanged.
     */
    @Test
    void serviceListenerSeesSynchronizingSynchronizedThenNeedUpdateUntilRemoved() throws Exception
    {
        IProject source = source("j4", "j4.out", NATURE);
        write(source, "a.txt", "alpha");
        build(source);
        IProject target = project("j4.out");
        // The wrapper synchronizes the adds made by the listener with the reads and clear made by
        // the test.
        List<EqualityState> states = Collections.synchronizedList(new ArrayList<>());
        StateChangeListener listener = event -> {
            // Events for other projects are skipped so the list holds only the target's
            // transitions.
            if (event.getProject().equals(target))
            {
                states.add(event.getNewState());
            }
        };
        syncService().addStateChangeListener(listener);
        try
        {
            synchronize(target);
            // One synchronization reports two transitions in order: SYNCHRONIZING when it starts
            // and SYNCHRONIZED when it ends.
            assertEquals(List.of(EqualityState.SYNCHRONIZING, EqualityState.SYNCHRONIZED), states);
            states.clear();
            write(source, "a.txt", "changed");
            build(source);
            // A build alone, with no synchronization, is enough to report NEED_UPDATE.
            assertEquals(List.of(EqualityState.NEED_UPDATE), states);
        }
        finally
        {
            syncService().removeStateChangeListener(listener);
        }
        synchronize(target);
        assertEquals(List.of(EqualityState.NEED_UPDATE), states);
    }

    /**
     * The event is written with a real manager, yet after reading back its project must equal the
     * original, found by name, while the manager comes back null.
     */
    @Test
    void stateChangeEventReadBackFindsItsProjectByName() throws Exception
    {
        IProject project = project("serialized");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(new StateChangeEvent(new ProjectSynchronization(syncService()), project,
                EqualityState.NEED_UPDATE, EqualityState.SYNCHRONIZED));
        }
        StateChangeEvent event;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            event = (StateChangeEvent)in.readObject();
        }
        assertEquals(project, event.getProject());
        assertEquals(EqualityState.NEED_UPDATE, event.getOldState());
        assertEquals(EqualityState.SYNCHRONIZED, event.getNewState());
        assertNull(event.getManager());
    }

    /**
     * One source file here feeds two synchronizers, tests.upper and tests.copy, so the cache can
     * be asked per synchronizer id or across all of them.
     */
    @Test
    void syncCacheAnswersTheOutputsOfASourcePerSynchronizerAndInAll() throws Exception
    {
        IProject source = source("j9", "j9.out", NATURE);
        IFile both = write(source, "both.txt", "both");
        IProject target = project("j9.out");
        synchronize(target);

        SyncCacheProvider provider = service(SyncCacheProvider.class);
        SyncCache cache = provider.getSyncCache(target);
        // The provider returns the same cache whether asked with the workspace project or with the
        // manager's translated-project object.
        assertSame(cache, provider.getSyncCache(syncService().getSynchronizationManager(target).getTranslatedProject()));
        assertEquals(target, cache.getProject().getProject());
        assertEquals(Set.of(new Path("both.txt")), Set.copyOf(cache.getSynchronizedResources(both.getFullPath(), "tests.upper")));
        assertEquals(Set.of(new Path("both.txt.copy")), Set.copyOf(cache.getSynchronizedResources(both.getFullPath(), "tests.copy")));
        assertEquals(Set.of(new Path("both.txt"), new Path("both.txt.copy")),
            Set.copyOf(cache.getSynchronizedResources(both.getFullPath())));
        // allSynchronizedResources gathers the outputs of every source, compared here as strings
        // of the relative paths.
        assertEquals(Set.of("both.txt", "both.txt.copy"),
            cache.allSynchronizedResources().stream().map(Object::toString).collect(Collectors.toSet()));
        // The copy synchronizer keeps the text unchanged, while the upper one upper-cases it.
        assertEquals("both", read(target.getFile("both.txt.copy")));
    }

    /**
     * Four threads repeatedly put, read and clear the same source and synchronizer id; any
     * exception from any of them fails the test.
     */
    @Test
    void syncCacheStaysReadableWhileThreadsPutAndClearTheSameSource() throws Exception
    {
        InMemorySyncCacheEditor cache = new InMemorySyncCacheEditor(null);
        IPath source = new Path("/j9/a.txt");
        Set<IPath> outputs = Set.of(new Path("a.txt"));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Runnable churn = () -> {
            try
            {
                // Each thread does at most 100,000 rounds and stops early once another thread has
                // recorded a failure.
                for (int i = 0; i < 100_000 && failure.get() == null; i++)
                {
                    cache.putSyncronizedResources(source, "tests.upper", outputs);
                    cache.getSynchronizedResources(source);
                    cache.getSynchronizedResources(source, "tests.upper");
                    cache.clearSyncronizedResources(source, "tests.upper");
                }
            }
            catch (Throwable e)
            {
                // compareAndSet keeps the first failure, so a later one from another thread cannot
                // replace it.
                failure.compareAndSet(null, e);
            }
        };
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 4; i++)
        {
            threads.add(new Thread(churn));
            threads.get(i).start();
        }
        for (Thread thread : threads)
        {
            thread.join();
        }
        // Every thread has been joined above, so the failure reference holds its final value when
        // it is checked.
        assertNull(failure.get());
    }
}
