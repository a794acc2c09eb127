package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.Supplier;

/** Creates the SimpleDateFormat used for log timestamps. */
public final class DateFormatSupplier implements Supplier<SimpleDateFormat> {
    @Override
    public SimpleDateFormat get() {
        // Locale.US keeps timestamp digits fixed whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    }
}
