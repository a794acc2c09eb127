package app.util;

import kotlin.collections.builders.c_2;

/**
 * Parameter checks for names.
 */
public final class NameChecks {
    /** Checks the given name parameter. */
    public static void requireName(String name) {
        // The literal "name" is passed alongside the value as its label.
        c_2.l(name, "name");
    }

    /** Checks the given name parameter. */
    public static void requireTag(String name) {
        c_2.l(name, "name");
    }
}
