/*
 * Tests how ProjectPath parses include paths and qualified ids, maps a module to its relative
 * directory and resolves task references against it, including the forms it rejects with
 * IllegalArgumentException.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ProjectPathTest {
    @Test
    void resolvesIncludesAndReferences() {
        ProjectPath module = ProjectPath.parseInclude("b:c");

        // A leading colon on an include is optional: "b:c" and ":b:c" give equal paths.
        assertEquals(module, ProjectPath.parseInclude(":b:c"));
        assertEquals(Path.of("b", "c"), module.relativeDirectory());
        // A reference starting with ':' stays as written, while a bare name gets the module
        // prefix, or only ':' at the root.
        assertEquals(":a:build", module.resolveReference(":a:build"));
        assertEquals(":b:c:load", module.resolveReference("load"));
        assertEquals(":load", ProjectPath.root().resolveReference("load"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "a::b", "a:", "1a", "a b", "a/b"})
    void refusesInvalidSegments(String value) {
        assertThrows(IllegalArgumentException.class, () -> ProjectPath.parseInclude(value));
    }

    @Test
    void refusesUnqualifiedAndRootReferences() {
        // Qualified ids must start with ':', and ':' alone names no task.
        assertAll(
                () -> assertThrows(IllegalArgumentException.class,
                        () -> ProjectPath.parseQualified("a:build")),
                () -> assertThrows(IllegalArgumentException.class,
                        () -> ProjectPath.parseInclude("a").resolveReference(":")));
    }
}
