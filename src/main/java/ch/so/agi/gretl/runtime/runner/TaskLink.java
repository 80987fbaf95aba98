package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskRef;

/** A dependsOn/after link, given by canonical task id or by reference. */
public record TaskLink(String name, TaskRef<?> ref) {
    /**
     * A link given by reference has a null name, so this is false even when ref is set.
     */
    public boolean isNamed() { return name != null; }
}
