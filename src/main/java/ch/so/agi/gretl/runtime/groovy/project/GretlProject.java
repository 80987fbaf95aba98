package ch.so.agi.gretl.runtime.groovy.project;

import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** A parsed GRETL project: its entries and default targets with where each was written. */
public record GretlProject(Path root, Path settingsFile, List<ProjectEntry> entries,
                           List<String> defaultTargets,
                           Map<String, SourceLocation> defaultTargetSources) {
    /**
     * The copies detach the record from the caller's collections and reject null elements, keys
     * and values. Map.copyOf keeps no order, so defaultTargets holds the written order.
     */
    public GretlProject {
        entries = List.copyOf(entries);
        defaultTargets = List.copyOf(defaultTargets);
        defaultTargetSources = Map.copyOf(defaultTargetSources);
    }
}
