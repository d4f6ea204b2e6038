/*
 * Checks the synchronizer registry and the session factory registry as the fragment fills them.
 * Synchronizers are matched to a file by name, extension, nature and path pattern, and each gets a
 * priority that is clamped. The tests also cover the order of getAllSynchronizers, skipping
 * malformed entries, and a no-action synchronizer that writes nothing and reports no skip. The
 * last test shows which factory the natures of a source select. Projects are deleted after each
 * test.
 */
package com.e1c.langtool.internal.sync;

import static com.e1c.langtool.internal.sync.Fixtures.NATURE;
import static com.e1c.langtool.internal.sync.Fixtures.project;
import static com.e1c.langtool.internal.sync.Fixtures.service;
import static com.e1c.langtool.internal.sync.Fixtures.source;
import static com.e1c.langtool.internal.sync.Fixtures.syncService;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.internal.sync.Contributions.Copy;
import com.e1c.langtool.internal.sync.Contributions.OtherSessions;
import com.e1c.langtool.internal.sync.Contributions.Session;
import com.e1c.langtool.internal.sync.Contributions.Sessions;
import com.e1c.langtool.internal.sync.Contributions.UpperCase;
import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.sync.EqualityState;
import com.e1c.langtool.sync.NoActionSynchronizer;
import com.e1c.langtool.sync.ResourceSynchronizer;
import com.e1c.langtool.sync.SynchronizableProject;
import com.e1c.langtool.sync.SynchronizerRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J7 the synchronizer registry, J8 the session factory registry, both from fragment.xml.
 */
class RegistriesTest
{
    /**
     * The second test nature, whose entries include a catch-all no-action synchronizer and
     * OtherSessions.
     */
    private static final String OTHER = "com.e1c.langtool.sync.tests.other";

    @AfterEach
    void deleteProjects() throws Exception
    {
        Fixtures.deleteAllProjects();
    }

    private static SynchronizerRegistry registry()
    {
        return service(SynchronizerRegistry.class);
    }

    /**
     * Compares synchronizers by class in a set, ignoring order and duplicates.
     */
    private static Set<Class<?>> classes(Collection<ResourceSynchronizer> synchronizers)
    {
        return synchronizers.stream().map(Object::getClass).collect(Collectors.toSet());
    }

    @Test
    void fileNamesComeBeforeExtensionsAndPrioritiesOrderAndClamp() throws Exception
    {
        // No translated project is needed just to ask the registry about files.
        IProject project = source("names", "", NATURE);
        assertEquals(Set.of(Copy.class, UpperCase.class), classes(registry().getSynchronizers(project.getFile("both.txt"))));
        assertFalse(registry().synchronizerExist(project.getFile("x.csv")));
        // both.txt takes the file-name entry's priority 50 rather than the .txt extension's 100
        // that a.txt gets. The expected 10000 and 99999 are where the clamp stops.
        assertEquals(50, registry().getSynchronizePriority(project.getFile("both.txt")));
        assertEquals(100, registry().getSynchronizePriority(project.getFile("a.txt")));
        assertEquals(10000, registry().getSynchronizePriority(project.getFile("low.clamp")));
        assertEquals(99999, registry().getSynchronizePriority(project.getFile("high.clamp")));
        // By priority: the docs extension (30), copy (50), upper (100), low (10000), catch-all
        // (20000), high (99999).
        assertEquals(List.of(UpperCase.class, Copy.class, UpperCase.class, NoActionSynchronizer.class,
            NoActionSynchronizer.class, NoActionSynchronizer.class),
            registry().getAllSynchronizers().stream().map(Object::getClass).collect(Collectors.toList()));
    }

    @Test
    void catchAllNatureAndPathPatternFilterTheEntries() throws Exception
    {
        IProject mine = source("mine", "", NATURE);
        IProject other = source("other", "", OTHER);
        // The catch-all of OTHER matches any file of an OTHER project, even one without an
        // extension, but never a file of a project with only NATURE.
        assertTrue(registry().synchronizerExist(other.getFile("any.xyz")));
        assertTrue(registry().synchronizerExist(other.getFile("folder/no_extension")));
        assertFalse(registry().synchronizerExist(mine.getFile("any.xyz")));
        // In the OTHER project a.txt gets only the no-action synchronizer, so the .txt entries
        // apply to NATURE projects.
        assertEquals(Set.of(NoActionSynchronizer.class), classes(registry().getSynchronizers(other.getFile("a.txt"))));

        // The path pattern limits this .doc entry to the docs folder; the same name at the root
        // matches nothing.
        assertEquals(Set.of(UpperCase.class), classes(registry().getSynchronizers(mine.getFile("docs/a.doc"))));
        assertEquals(30, registry().getSynchronizePriority(mine.getFile("docs/a.doc")));
        assertFalse(registry().synchronizerExist(mine.getFile("a.doc")));
    }

    @Test
    void noActionSynchronizerGivesNoOutputAndNoSkip() throws Exception
    {
        IProject source = source("noAction", "noAction.out", OTHER);
        Fixtures.write(source, "any.xyz", "text");
        IProject target = project("noAction.out");
        // A null monitor is passed to show synchronize accepts one.
        List<String> logged = Fixtures.logged(() -> syncService().getSynchronizationManager(target).synchronize(null));
        assertFalse(target.getFile("any.xyz").exists());
        // The message supplier prints every logged message if the check fails.
        assertFalse(logged.stream().anyMatch(message -> message.contains("No synchronizer")), logged::toString);
        assertEquals(EqualityState.SYNCHRONIZED, syncService().getState(target));
    }

    @Test
    void entriesWithAnUnknownBaseABadPatternOrNoPriorityAreSkipped() throws Exception
    {
        IProject project = source("skipped", "", NATURE);
        for (String name : List.of("x.unknown", "x.bad", "x.nopriority"))
        {
            assertFalse(registry().synchronizerExist(project.getFile(name)), name);
        }
        assertTrue(registry().synchronizerExist(project.getFile("a.txt")));
    }

    @Test
    void sessionComesFromTheFirstNatureWithAFactoryTranslatingNatureAside() throws Exception
    {
        // Both sources have the translating nature first, whose factory is OtherSessions.
        assertEquals(OtherSessions.class, sessionFactory(source("otherFirst", "otherFirst.out", OTHER, NATURE)));
        // The first nature after the translating one decides: OTHER first gives OtherSessions,
        // NATURE first gives Sessions.
        assertEquals(Sessions.class, sessionFactory(source("testFirst", "testFirst.out", NATURE, OTHER)));
    }

    private static Class<?> sessionFactory(IProject source) throws Exception
    {
        // The factory registry is taken from the plugin's injector rather than looked up as a
        // service.
        SyncSessionFactoryRegistry factories = SyncPlugin.getDefault().getInjector().getInstance(SyncSessionFactoryRegistry.class);
        ITranslatedProject translated = syncService().getSynchronizationManager(project(source.getName() + ".out"))
            .getTranslatedProject();
        // The cast to Session exposes the factory that made it.
        return ((Session)factories.createSyncSession((SynchronizableProject)translated.getSourceProject(), translated))
            .factory.getClass();
    }
}
