package ch.so.agi.gretl.runtime.groovy.project;

import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.util.List;

/** A Groovy DSL failure anchored to either settings.gretl or a project job script. */
public final class ProjectException extends GroovyDslException {
    private static final long serialVersionUID = 1L;

    public ProjectException(String code, String message, SourceLocation location,
                            Throwable cause) {
        // A column suffix is added only when the column is positive. The code is repeated in
        // brackets before the message text.
        super(code, location + (location.column() > 0 ? ":" + location.column() : "")
                + " [" + code + "] " + message, null, null, location, List.of(), cause);
    }
}
