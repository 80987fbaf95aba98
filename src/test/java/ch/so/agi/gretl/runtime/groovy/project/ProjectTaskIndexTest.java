/*
 * Tests ProjectTaskIndex, which registers tasks by canonical id with their source location and
 * resolves references to them with require. It also records each task's dependsOn and after links
 * and checks named links in validateReferences, once all tasks are registered. Failures carry a
 * code, the location of the referring task and the registered ids as candidates.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;
import ch.so.agi.gretl.runtime.runner.TaskLink;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ProjectTaskIndexTest {
    /**
     * Two locations in the same file differ only by line, since SourceLocation.toString drops the
     * column and the duplicate message is matched on that text.
     */
    private static final SourceLocation BUILD = new SourceLocation("a/job.groovy", 3, 1);
    private static final SourceLocation LOAD = new SourceLocation("a/job.groovy", 7, 1);

    /**
     * JUnit creates a new test instance per method by default, so each test starts with an empty
     * index.
     */
    private final ProjectTaskIndex index = new ProjectTaskIndex();
    private final TaskRef<?> build = new TaskRef<>(":a:build");
    private final TaskRef<?> load = new TaskRef<>(":a:load");

    @Test
    void findsRegisteredTasksAndValidatesNamedLinks() {
        index.register(":a:build", build, null, BUILD);
        index.register(":a:load", load, null, LOAD);
        // The second list holds dependsOn links and the third after links; here :a:load depends on
        // :a:build by name.
        index.rememberLinks(":a:load", List.of(new TaskLink(":a:build", null)), List.of());

        // The second argument is the referring task, and a task registered earlier or later can be
        // required either way.
        assertEquals(build, index.require(":a:build", ":a:load"));
        assertEquals(load, index.require(":a:load", ":a:build"));
        // Passes silently because the only named link points at a registered id.
        index.validateReferences();
    }

    @Test
    void refusesSecondRegistrationNamingBothSources() {
        index.register(":a:build", build, null, BUILD);

        // Registering an id twice fails even with a different TaskRef, and the message names both
        // locations, a/job.groovy:3 and a/job.groovy:7.
        ProjectException error = assertThrows(ProjectException.class,
                () -> index.register(":a:build", load, null, LOAD));

        assertEquals("DUPLICATE_TASK_ID", error.code());
        assertTrue(error.getMessage().contains(BUILD.toString())
                && error.getMessage().contains(LOAD.toString()), error.getMessage());
    }

    @Test
    void refusesUnknownReferenceWithKnownIds() {
        index.register(":a:build", build, null, BUILD);
        index.register(":a:load", load, null, LOAD);

        GroovyDslException error = assertThrows(GroovyDslException.class,
                () -> index.require(":a:missing", ":a:load"));

        // The error takes the location of the referring task :a:load and lists the registered ids
        // as candidates.
        assertAll(() -> assertEquals("UNKNOWN_TASK_REFERENCE", error.code()),
                () -> assertEquals(LOAD, error.location()),
                () -> assertEquals(List.of(":a:build", ":a:load"), error.candidates()),
                () -> assertTrue(error.getMessage().contains(":a:missing"), error.getMessage()));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void reportsNamedLinkToUnregisteredTask(boolean after) {
        index.register(":a:build", build, null, BUILD);
        List<TaskLink> named = List.of(new TaskLink(":a:missing", null));
        // The same missing name is given once as a dependsOn link and once as an after link, and
        // both are refused.
        index.rememberLinks(":a:build", after ? List.of() : named, after ? named : List.of());

        GroovyDslException error = assertThrows(GroovyDslException.class, index::validateReferences);

        assertEquals("UNKNOWN_TASK_REFERENCE", error.code());
    }

    @Test
    void ignoresLinksGivenByReference() {
        index.register(":a:build", build, null, BUILD);
        // These links have no name, so isNamed is false and validateReferences does not check
        // them, even though :a:gone was never registered.
        index.rememberLinks(":a:build", List.of(new TaskLink(null, new TaskRef<>(":a:gone"))),
                List.of(new TaskLink(null, new TaskRef<>(":a:gone"))));

        index.validateReferences();
    }
}
