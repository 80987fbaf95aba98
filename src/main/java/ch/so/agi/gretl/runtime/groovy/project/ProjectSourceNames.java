package ch.so.agi.gretl.runtime.groovy.project;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/** Source and class names derived from a project path. */
public final class ProjectSourceNames {
    private ProjectSourceNames() {}

    /** The name for a source file that exists only in memory. */
    public static String virtualGroovyName(ProjectPath projectPath) {
        return entryClassName(projectPath) + ".groovy";
    }

    /** A stable, collision-resistant class name derived from the canonical project path. */
    public static String entryClassName(ProjectPath projectPath) {
        Objects.requireNonNull(projectPath, "projectPath");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return "GretlProject_"
                    + HexFormat.of().formatHex(digest.digest(
                    projectPath.canonical().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError("JDK must provide SHA-256", impossible);
        }
    }
}
