/*
 * Tests the sync strategy. It starts as ON_DEMAND, is stored in the preferences, and falls back to
 * ON_DEMAND for a translated project without a source. Under AUTO a source edit schedules a sync
 * job by itself. Cancelling such a job while it runs turns the strategy back to ON_DEMAND and
 * stores that too. Tests using autoSynchronized share the three fields, and projects are deleted
 * after each test.
 */
package com.e1c.langtool.internal.sync;

import static com.e1c.langtool.internal.sync.Fixtures.NATURE;
import static com.e1c.langtool.internal.sync.Fixtures.project;
import static com.e1c.langtool.internal.sync.Fixtures.read;
import static com.e1c.langtool.internal.sync.Fixtures.source;
import static com.e1c.langtool.internal.sync.Fixtures.syncService;
import static com.e1c.langtool.internal.sync.Fixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.sync.EqualityState;
import com.e1c.langtool.sync.SyncStrategy;
import com.e1c.langtool.sync.SynchronizationManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J5 the sync strategy.
 */
class SyncStrategyTest
{
    private IProject source;

    private IProject target;

    private SynchronizationManager manager;

    @AfterEach
    void deleteProjects() throws Exception
    {
        Fixtures.deleteAllProjects();
    }

    /**
     * Makes a separate ProjectSynchronization for the same translated project, so the strategy
     * returned is not the value held by the given manager object.
     */
    private static SyncStrategy strategyReadByANewManager(SynchronizationManager manager)
    {
        ProjectSynchronization fresh = new ProjectSynchronization(syncService());
        fresh.setTranslatedProject(manager.getTranslatedProject());
        return fresh.getSyncStrategy();
    }

    /**
     * Waits for the sync job of the manager that something else scheduled.
     */
    private static Job scheduledJob(SynchronizationManager manager) throws InterruptedException
    {
        // Polls up to 1000 times at 10 ms, so it waits about ten seconds. Jobs are found by
        // family, so only a job that belongs to this manager counts.
        for (int i = 0; i < 1000; i++)
        {
            Job[] jobs = Job.getJobManager().find(manager);
            if (jobs.length > 0)
            {
                return jobs[0];
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no sync job was started");
    }

    /**
     * Leaves a source under AUTO whose first sync has finished, so any later job was scheduled by
     * a change.
     */
    private void autoSynchronized(String name) throws Exception
    {
        source = source(name, name + ".out", NATURE);
        write(source, "a.txt", "alpha");
        source.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
        target = project(name + ".out");
        manager = syncService().getSynchronizationManager(target);
        manager.setSyncStrategy(SyncStrategy.AUTO);
        // startSync returns the job; join waits for it to finish before the state is checked.
        Job job = syncService().startSync(target);
        job.join();
        assertEquals(EqualityState.SYNCHRONIZED, manager.getEqualityState());
    }

    @Test
    void strategyIsKeptInThePreferences() throws Exception
    {
        source("kept", "kept.out", NATURE);
        SynchronizationManager kept = syncService().getSynchronizationManager(project("kept.out"));
        assertEquals(SyncStrategy.ON_DEMAND, kept.getSyncStrategy());
        kept.setSyncStrategy(SyncStrategy.AUTO);
        assertEquals(SyncStrategy.AUTO, strategyReadByANewManager(kept));
    }

    @Test
    void aTranslatedProjectWithoutASourceIsOnDemand()
    {
        ProjectSynchronization orphan = new ProjectSynchronization(syncService());
        orphan.setTranslatedProject(Fixtures.withoutSource(project("orphan")));
        assertEquals(SyncStrategy.ON_DEMAND, orphan.getSyncStrategy());
    }

    @Test
    void underAutoASourceChangeStartsASyncByItself() throws Exception
    {
        autoSynchronized("auto");
        // With auto-build off, only the workspace listener can notice this edit and schedule the
        // job.
        write(source, "a.txt", "beta");

        scheduledJob(manager).join();

        // UpperCase turns "beta" into "BETA".
        assertEquals("BETA", read(target.getFile("a.txt")));
        assertEquals(EqualityState.SYNCHRONIZED, manager.getEqualityState());
    }

    @Test
    void cancellingARunningAutoSyncLeavesTheStrategyOnDemand() throws Exception
    {
        autoSynchronized("cancelled");
        // "slow" makes UpperCase sleep a second, long enough for the job to be seen running and
        // then cancelled.
        write(source, "a.txt", "slow");
        Job job = scheduledJob(manager);
        // Waits up to about ten seconds for the job to start running.
        for (int i = 0; i < 1000 && job.getState() != Job.RUNNING; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(Job.RUNNING, job.getState());

        job.cancel();
        job.join();

        assertTrue(job.getResult().matches(IStatus.CANCEL));
        assertEquals(SyncStrategy.ON_DEMAND, manager.getSyncStrategy());
        // The fallback is stored as well, not only held in memory.
        assertEquals(SyncStrategy.ON_DEMAND, strategyReadByANewManager(manager));
    }
}
