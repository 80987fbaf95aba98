/*
 * Builds a Groovy compiler configuration whose only change from the defaults is reading sources as
 * UTF-8.
 */
package ch.so.agi.gretl.runtime.groovy;

import java.nio.charset.StandardCharsets;

import org.codehaus.groovy.control.CompilerConfiguration;

/** The Groovy compiler configuration shared by GRETL sources. */
public final class CompilerSettings {
    private CompilerSettings() {}

    public static CompilerConfiguration create() {
        // Each call returns a new instance, so one caller's changes never reach another.
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.setSourceEncoding(StandardCharsets.UTF_8.name());
        return configuration;
    }
}
