package ch.so.agi.gretl.runtime.groovy.project;

import java.nio.file.Path;
import java.util.Objects;

/** One executable module entry. The root entry always has projectPath ':'. */
public record ProjectEntry(ProjectPath projectPath, Path scriptFile) {
    /**
     * The script path is stored absolute and normalised, so equal entries always hold the same
     * path form.
     */
    public ProjectEntry {
        Objects.requireNonNull(projectPath, "projectPath");
        scriptFile = Objects.requireNonNull(scriptFile, "scriptFile").toAbsolutePath()
                .normalize();
    }
}
