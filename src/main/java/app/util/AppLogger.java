/*
 * Appends timestamped lines to app_log.txt in the app files directory. Before each append it
 * checks whether the file has grown past 256 KiB; if so, it moves or copies the file to
 * app_log.txt.1 and starts an empty log, so only one backup is kept. appendLine swallows every
 * Throwable, so logging never throws to its caller.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Append-only application log with size-based one-backup rotation. */
public final class AppLogger {
    private static final int MAX_SIZE_BYTES = 256 * 1024;

    /**
     * Each thread gets its own formatter, since SimpleDateFormat keeps mutable state between
     * calls.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormat =
            ThreadLocal.withInitial(new DateFormatSupplier());

    /**
     * Appends a timestamped line to the app log file, creating parent directories as needed.
     */
    public static synchronized void appendLine(Context context, String line) {
        try {
        File file = new File(context.getFilesDir(), "app_log.txt");
        File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            rotateLog(context);
        FilesKt.appendText(file, dateFormat.get().format(new Date()) + "  " + line + "\n",
                Charsets.UTF_8);
        } catch (Throwable ignored) {
            // Logging must never break caller flow.
        }
    }

    public static void rotateLog(Context context) {
        File log = new File(context.getFilesDir(), "app_log.txt");
        // Rotation happens only above the limit: a 262,144-byte file stays, and a 262,145-byte one
        // is moved. Because the check runs before the append, the log can exceed the limit by one
        // line.
        if (!log.exists() || log.length() <= MAX_SIZE_BYTES) {
            return;
        }
        File backup = new File(context.getFilesDir(), "app_log.txt.1");
        try {
            if (backup.exists()) {
                backup.delete();
            }
            if (!log.renameTo(backup)) {
                FilesKt.copyTo(log, backup, false, 8192);
                FilesKt.writeText(log, "", Charsets.UTF_8);
            } else {
                FilesKt.writeText(log, "", Charsets.UTF_8);
            }
        } catch (Throwable ignored) {
            // Keep logging available even if rotation fails.
        }
    }
}
