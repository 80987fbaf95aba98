package ch.so.agi.gretl.runtime.api;

/** The handle of one registered task by its canonical :module:task id. */
public record TaskRef<T>(String id) {}
