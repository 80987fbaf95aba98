package ch.so.agi.gretl.runtime.groovy;

import java.util.List;

/** A coded failure of a GRETL Groovy DSL source, with its task and location where known. */
public class GroovyDslException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String taskId;
    private final String property;
    private final SourceLocation location;
    private final List<String> candidates;

    public GroovyDslException(String code, String message, String taskId, String property,
                              SourceLocation location, List<String> candidates,
                              Throwable cause) {
        super(message, cause);
        this.code = code;
        this.taskId = taskId;
        this.property = property;
        this.location = location;
        // The list is copied unmodifiable, and List.copyOf rejects null, so callers pass an empty
        // list when there are no candidates. The other fields are stored as given.
        this.candidates = List.copyOf(candidates);
    }

    public String code() { return code; }

    public String taskId() { return taskId; }

    public String property() { return property; }

    public SourceLocation location() { return location; }

    /** The known names the failing reference could have meant. */
    public List<String> candidates() { return candidates; }
}
