package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

/** Localized user-facing texts from the ch.so.agi.gretl.i18n.messages bundle. */
public final class Messages {
    private static final String BUNDLE = "ch.so.agi.gretl.i18n.messages";

    private Messages() {}

    /** The language the bundle's texts are written in. */
    public static Locale sourceLocale() { return Locale.ENGLISH; }

    public static String format(Locale locale, String key, Object... arguments) {
        Objects.requireNonNull(locale, "locale");
        // An unknown key throws MissingResourceException; a locale without its own bundle falls
        // back through getBundle's usual lookup.
        String pattern = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        // Formatting with the same locale keeps numbers and dates in the arguments in that
        // locale's style.
        return new MessageFormat(pattern, locale).format(arguments);
    }
}
