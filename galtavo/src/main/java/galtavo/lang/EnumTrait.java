/*
 * Looks up an enum constant by name after trimming it and upper-casing it with the English locale,
 * and returns null instead of throwing for a null or unknown name.
 */
package galtavo.lang;

import java.util.Locale;

/** Utilities about enum types */
public class EnumTrait {
    public static <T extends Enum<T>> T parsing(Class<T> klass, String repr) {
        if (repr != null) {
            try { return Enum.valueOf(klass, repr.trim().toUpperCase(Locale.ENGLISH)); }
            catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
