package ch.so.agi.gretl.runtime.groovy.project;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A logical project path. Root is :, includes may be relative, and qualified
 * references start with a colon.
 */
public final class ProjectPath {
    /**
     * A segment starts with a letter. This also rejects the empty segments produced by '::' or a
     * trailing ':'.
     */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z][A-Za-z0-9_-]*");
    private static final ProjectPath ROOT = new ProjectPath(List.of());

    private final List<String> segments;
    private final String canonical;

    private ProjectPath(List<String> segments) {
        this.segments = List.copyOf(segments);
        // For example, segments [a, b] give ':a:b', and the empty root gives ':'.
        this.canonical = ":" + String.join(":", segments);
    }

    public static ProjectPath root() { return ROOT; }

    public static ProjectPath parseInclude(String value) {
        ProjectPath path = parse(value, false);
        // include(':') describes the already included root; it cannot become an
        // additional module entry.
        if (path.isRoot()) {
            throw invalid(value);
        }
        return path;
    }

    public static ProjectPath parseQualified(String value) {
        return parse(value, true);
    }

    /**
     * Includes may omit the leading colon, so 'a:b' and ':a:b' parse equal. Qualified values must
     * start with ':'.
     */
    private static ProjectPath parse(String value, boolean absoluteOnly) {
        if (value == null || value.isEmpty() || absoluteOnly && !value.startsWith(":")) {
            throw invalid(value);
        }
        if (value.equals(":")) {
            return root();
        }
        String body = value.startsWith(":") ? value.substring(1) : value;
        // Limit -1 keeps trailing empty strings, so 'a:' yields an empty segment that fails
        // validation.
        List<String> parsed = List.of(body.split(":", -1));
        for (String segment : parsed) {
            requireLocal(segment);
        }
        return new ProjectPath(parsed);
    }

    public String canonical() { return canonical; }

    /** Empty for root, otherwise the path segments as a relative directory. */
    public Path relativeDirectory() {
        Path path = Path.of("");
        for (String segment : segments) {
            path = path.resolve(segment);
        }
        return path;
    }

    /** Interpret a body-local name relative to this project. */
    public String qualifyLocal(String name) {
        requireLocal(name);
        return isRoot() ? ":" + name : canonical + ":" + name;
    }

    /**
     * A leading colon is an absolute project-task path; otherwise it is
     * relative to the calling project. Both the raw identifier and qualified
     * path are covered by the same local-name rules.
     */
    public String resolveReference(String value) {
        // A bare ':' is rejected because it names the root and no task.
        if (value != null && value.startsWith(":")) {
            ProjectPath target = parseQualified(value);
            if (target.isRoot()) {
                throw invalid(value);
            }
            return target.canonical();
        }
        return qualifyLocal(value);
    }

    public boolean isRoot() { return segments.isEmpty(); }

    private static void requireLocal(String segment) {
        if (segment == null || !SEGMENT.matcher(segment).matches()) {
            throw invalid(segment);
        }
    }

    private static IllegalArgumentException invalid(String value) {
        return new IllegalArgumentException("Invalid project/name path: " + value);
    }

    /**
     * Equality and hashing use only the canonical string.
     */
    @Override public boolean equals(Object other) {
        return other instanceof ProjectPath that && canonical.equals(that.canonical);
    }

    @Override public int hashCode() { return canonical.hashCode(); }

    @Override public String toString() { return canonical; }
}
