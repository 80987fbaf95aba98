/*
 * Parses the project directory given as the first argument and prints one line per entry: its
 * project path, script file and derived entry class name. It then prints one line per default
 * target with the settings location where that target was written. A ProjectException prints its
 * message and ends the process with status 1.
 */
import ch.so.agi.gretl.runtime.groovy.SourceLocation;
import ch.so.agi.gretl.runtime.groovy.project.GretlProject;
import ch.so.agi.gretl.runtime.groovy.project.GretlProjectParser;
import ch.so.agi.gretl.runtime.groovy.project.ProjectEntry;
import ch.so.agi.gretl.runtime.groovy.project.ProjectException;
import ch.so.agi.gretl.runtime.groovy.project.ProjectSourceNames;

import java.nio.file.Path;

/** Parses the GRETL project directory named by the argument and lists its entries and default targets. */
public final class ListProject {
    private ListProject() {}

    public static void main(String[] args) {
        GretlProject project;
        try {
            project = new GretlProjectParser().parse(Path.of(args[0]));
        } catch (ProjectException error) {
            System.out.println(error.getMessage());
            System.exit(1);
            // System.exit does not complete normally as far as the compiler knows, so this return
            // is needed for project to be definitely assigned below.
            return;
        }
        for (ProjectEntry entry : project.entries()) {
            System.out.println(entry.projectPath() + " " + entry.scriptFile() + " "
                    + ProjectSourceNames.entryClassName(entry.projectPath()));
        }
        for (String target : project.defaultTargets()) {
            SourceLocation source = project.defaultTargetSources().get(target);
            // SourceLocation.toString gives only file:line, so the column is appended here, for
            // example settings.gretl:2:10.
            System.out.println("default " + target + " " + source + ":" + source.column());
        }
    }
}
