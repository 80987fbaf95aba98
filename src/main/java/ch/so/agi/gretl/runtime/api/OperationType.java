package ch.so.agi.gretl.runtime.api;

/** The kind of operation a task runs. */
public record OperationType<I, O>(String name) {}
