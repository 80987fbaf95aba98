/*
 * Checks that an entry's class name depends only on its project path, differs for the root, and
 * becomes the virtual Groovy file name when .groovy is appended.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class ProjectSourceNamesTest {
    @Test
    void namesEntriesStablyPerProjectPath() {
        String name = ProjectSourceNames.entryClassName(ProjectPath.parseInclude("a"));

        assertEquals(name, ProjectSourceNames.entryClassName(ProjectPath.parseQualified(":a")));
        assertNotEquals(name, ProjectSourceNames.entryClassName(ProjectPath.root()));
        assertEquals(name + ".groovy", ProjectSourceNames.virtualGroovyName(ProjectPath.parseInclude("a")));
    }
}
