/*
 * Tests GretlProjectParser against projects written into a fresh JUnit temporary directory. It
 * covers a valid project with root and included entries and default targets, then settings
 * statements that are refused with an error code and a line:column position. It also covers
 * file-level rules: a missing settings file or entry script, an empty project, symbolic links
 * leaving the project, an oversized settings file and undecodable bytes. Errors are checked by
 * ProjectException code and by the message prefix "file:line:column [CODE] ".
 */
package ch.so.agi.gretl.runtime.groovy.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

class GretlProjectParserTest {
    @TempDir
    Path directory;

    /**
     * Creates missing parent directories first and returns the written file, so layouts can take
     * its parent as the project directory.
     */
    private static Path write(Path directory, String file, String text) throws IOException {
        Path path = directory.resolve(file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    /**
     * Asserts that parsing fails with a ProjectException and hands it back for checks on code and
     * message.
     */
    private static ProjectException refused(Path project) {
        return assertThrows(ProjectException.class, () -> new GretlProjectParser().parse(project));
    }

    @Test
    void parsesRootAndIncludedEntriesWithDefaultTargets() throws IOException {
        // 'a' and ':b:c' show that the leading colon of an include is optional; default targets
        // are always fully qualified.
        write(directory, "settings.gretl", "include 'a', ':b:c'\ndefaults ':a:build', ':b:c:load'\n");
        // The root's job.groovy becomes an entry without being listed in include.
        write(directory, "job.groovy", "");
        write(directory, "a/job.groovy", "");
        write(directory, "b/c/job.groovy", "");

        GretlProject project = new GretlProjectParser().parse(directory);

        // Expected paths use the temp directory's real path, because parsed entries and locations
        // are compared against it.
        Path root = directory.toRealPath();
        String settings = root.resolve("settings.gretl").toString();
        // Entries come root first, then the includes in written order, with b:c mapped to the
        // nested directory b/c.
        assertEquals(List.of(new ProjectEntry(ProjectPath.root(), root.resolve("job.groovy")),
                new ProjectEntry(ProjectPath.parseInclude("a"), root.resolve("a/job.groovy")),
                new ProjectEntry(ProjectPath.parseInclude("b:c"), root.resolve("b/c/job.groovy"))),
                project.entries());
        assertEquals(List.of(":a:build", ":b:c:load"), project.defaultTargets());
        assertEquals(Map.of(":a:build", new SourceLocation(settings, 2, 10),
                ":b:c:load", new SourceLocation(settings, 2, 22)), project.defaultTargetSources());
    }

    @Test
    void rejectsUnsupportedStatementAtItsLocation() throws IOException {
        write(directory, "settings.gretl", "include 'a'\n  println 'x'\n");

        ProjectException error = refused(directory);

        assertEquals("PROJECT_SETTINGS_UNSUPPORTED", error.code());
        assertTrue(error.getMessage().startsWith(directory.toRealPath().resolve("settings.gretl")
                + ":2:3 [PROJECT_SETTINGS_UNSUPPORTED] "), error.getMessage());
    }

    /**
     * Each row gives settings text, expected code and expected line:column. The backtick quote
     * character lets the Groovy single quotes pass through literally. The positions point at the
     * offending part: the statement after the label at 1:4, the string literal at 1:9, and the
     * second include, defaults or duplicate literal at 1:14 or 1:18. 'a' and ':a' count as the
     * same include.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', textBlock = """
            import java.util.List; include 'a' | PROJECT_SETTINGS_UNSUPPORTED | 1:1
            def x = 1                          | PROJECT_SETTINGS_UNSUPPORTED | 1:1
            def f() {}                         | PROJECT_SETTINGS_UNSUPPORTED | 1:1
            class A {}                         | PROJECT_SETTINGS_UNSUPPORTED | 1:1
            l: include 'a'                     | PROJECT_SETTINGS_UNSUPPORTED | 1:4
            include "a${1}"                    | PROJECT_SETTINGS_UNSUPPORTED | 1:9
            include '''a'''                    | PROJECT_SETTINGS_UNSUPPORTED | 1:9
            include 'a'; include 'b'           | PROJECT_SETTINGS_INVALID     | 1:14
            defaults ':a:b'; defaults ':a:c'   | PROJECT_SETTINGS_INVALID     | 1:18
            include()                          | PROJECT_INCLUDE_INVALID      | 1:1
            include 'a::b'                     | PROJECT_INCLUDE_INVALID      | 1:9
            include ':'                        | PROJECT_INCLUDE_INVALID      | 1:9
            defaults ':'                       | PROJECT_TARGET_INVALID       | 1:10
            defaults 'build'                   | PROJECT_TARGET_INVALID       | 1:10
            include 'a', ':a'                  | PROJECT_INCLUDE_DUPLICATE    | 1:14
            defaults ':a:b', ':a:b'            | DUPLICATE_DEFAULT_TARGET     | 1:18
            include 'a'; )                     | PROJECT_SETTINGS_INVALID     | 1:14
            """)
    void refusesSettingsStatements(String settings, String code, String position) throws IOException {
        write(directory, "settings.gretl", settings);

        ProjectException error = refused(directory);

        assertEquals(code, error.code());
        assertTrue(error.getMessage().startsWith(directory.toRealPath().resolve("settings.gretl")
                + ":" + position + " [" + code + "] "), error.getMessage());
    }

    /** Lays out a project below a temporary directory and returns the directory to parse. */
    interface Layout {
        /**
         * Declared to throw IOException because layouts write files and create symbolic links.
         */
        Path create(Path directory) throws IOException;
    }

    /**
     * Pairs each expected code with a layout that breaks one project-file rule.
     */
    static Stream<Arguments> fileRules() {
        return Stream.of(
                Arguments.of("PROJECT_SETTINGS_MISSING", (Layout) directory -> {
                    // An entry script exists but settings.gretl does not.
                    write(directory, "job.groovy", "");
                    return directory;
                }),
                Arguments.of("PROJECT_ENTRY_MISSING", (Layout) directory -> {
                    // 'a' is included, but a/job.groovy is never written.
                    write(directory, "settings.gretl", "include 'a'");
                    return directory;
                }),
                Arguments.of("PROJECT_EMPTY", (Layout) directory -> {
                    // Only a default target is declared: there is no root job.groovy and no
                    // include.
                    write(directory, "settings.gretl", "defaults ':a:build'");
                    return directory;
                }),
                Arguments.of("PROJECT_PATH_UNSAFE", (Layout) directory -> {
                    write(directory, "outside/a/job.groovy", "");
                    Path project = write(directory, "project/settings.gretl", "include 'a'").getParent();
                    // The included directory a is a link to a directory outside the project, so
                    // its real path leaves the project root.
                    Files.createSymbolicLink(project.resolve("a"), directory.resolve("outside/a"));
                    return project;
                }),
                Arguments.of("PROJECT_PATH_UNSAFE", (Layout) directory -> {
                    Path project = write(directory, "project/job.groovy", "").getParent();
                    write(directory, "project/settings.gretl", "");
                    // The returned project path is itself a symbolic link to an otherwise valid
                    // project.
                    return Files.createSymbolicLink(directory.resolve("link"), project);
                }),
                Arguments.of("PROJECT_SETTINGS_INVALID", (Layout) directory -> {
                    write(directory, "job.groovy", "");
                    // "//" plus 262144 x's is a valid Groovy comment of 262146 bytes, just over
                    // 256 KiB, so only the size can cause the refusal.
                    write(directory, "settings.gretl", "//" + "x".repeat(256 * 1024));
                    return directory;
                }),
                Arguments.of("PROJECT_SETTINGS_INVALID", (Layout) directory -> {
                    write(directory, "job.groovy", "");
                    // The byte 0xff never occurs in UTF-8, so this comment cannot be decoded.
                    Files.write(directory.resolve("settings.gretl"), new byte[] {'/', '/', (byte) 0xff});
                    return directory;
                }));
    }

    @ParameterizedTest
    @MethodSource("fileRules")
    void refusesProjectFiles(String code, Layout layout) throws IOException {
        assertEquals(code, refused(layout.create(directory)).code());
    }
}
