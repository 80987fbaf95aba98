/*
 * Records each task id once, together with its TaskRef, an optional operation type and the
 * location that defined it, and separately keeps each task's dependsOn and after links.
 * Registration comes first via register, which checks for duplicates through ensureAvailable.
 * validateReferences runs later and checks every named link against the registered ids, so a link
 * may name a task registered after its owner.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;
import ch.so.agi.gretl.runtime.runner.TaskLink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Maps canonical :module:task identities to runtime TaskRef instances and source ownership. */
public final class ProjectTaskIndex {
    /**
     * Insertion order keeps taskIds in registration order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * A later rememberLinks call for the same task replaces its earlier links.
     */
    private final Map<String, List<TaskLink>> links = new LinkedHashMap<>();
    private final Locale locale;

    public ProjectTaskIndex() {
        this(Locale.ENGLISH);
    }

    public ProjectTaskIndex(Locale locale) {
        this.locale = Objects.requireNonNull(locale);
    }


    /**
     * Only checks and does not reserve the id; the duplicate message cites both the earlier and
     * the new location.
     */
    public void ensureAvailable(String id, SourceLocation source) {
        Entry previous = entries.get(id);
        if (previous != null) {
            throw new ProjectException("DUPLICATE_TASK_ID",
                    Messages.format(locale, "project.taskDuplicate", id,
                            previous.source(), source), source, null);
        }
    }

    public void register(String id, TaskRef<?> ref, OperationType<?, ?> operation, SourceLocation source) {
        ensureAvailable(id, source);
        entries.put(id, new Entry(Objects.requireNonNull(ref), operation, source));
    }

    public TaskRef<?> require(String id, String callerId) {
        Entry entry = entries.get(id);
        if (entry == null) {
            // The error is anchored at the caller's definition, or has no location when the caller
            // itself is unregistered.
            SourceLocation location = Optional.ofNullable(entries.get(callerId))
                    .map(Entry::source)
                    .orElse(null);
            throw new GroovyDslException("UNKNOWN_TASK_REFERENCE",
                    Messages.format(locale, "project.taskUnknown", callerId,
                            id), callerId, null, location, taskIds(), null);
        }
        return entry.ref();
    }

    public Optional<OperationType<?, ?>> operation(String id) {
        Entry entry = entries.get(id);
        // An operation stored as null yields an empty Optional, as an unknown id does.
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.operation());
    }

    public Optional<SourceLocation> source(String id) {
        return Optional.ofNullable(entries.get(id)).map(Entry::source);
    }

    public List<String> taskIds() { return List.copyOf(entries.keySet()); }

    public void rememberLinks(String taskId, List<TaskLink> dependsOn, List<TaskLink> after) {
        List<TaskLink> combined = new ArrayList<>(dependsOn);
        combined.addAll(after);
        links.put(taskId, List.copyOf(combined));
    }

    public void validateReferences() {
        // Only named links are checked, and the first unknown name throws, so later ones go
        // unreported.
        links.forEach((owner, values) -> values.stream().filter(TaskLink::isNamed)
                .forEach(link -> require(link.name(), owner)));
    }

    private record Entry(TaskRef<?> ref, OperationType<?, ?> operation,
                         SourceLocation source) {}
}
