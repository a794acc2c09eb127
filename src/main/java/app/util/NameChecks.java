package app.util;

import kotlin.jvm.internal.Intrinsics;

/**
 * Parameter checks for names.
 */
public final class NameChecks {
    /** Checks the given name parameter. */
    public static void requireName(String name) {
        // The literal "name" is passed alongside the value as its label.
        Intrinsics.checkNotNullParameter(name, "name");
    }

    /** Checks the given name parameter. */
    public static void requireTag(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
    }
}
