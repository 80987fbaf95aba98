package ch.so.agi.gretl.runtime.groovy;

/** A position in a GRETL source file; line and column are 0 when unknown. */
public record SourceLocation(String file, int line, int column) {
    /**
     * Prints e.g. a/job.groovy:3, or only the file when line is 0; the column is never printed.
     */
    @Override public String toString() { return line > 0 ? file + ":" + line : file; }
}
