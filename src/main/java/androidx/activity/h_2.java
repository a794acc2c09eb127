/*
 * Groups stateless static helpers: string and StringBuilder concatenation, size sums built on
 * zzhh.zzy and protobuf z_2.v, a scaled offset, a map-and-list rollover, single-entry service
 * iterators, and checks that throw ClassCastException. No method reads or writes fields; each
 * result depends only on its arguments and the called functions. Helpers that start from new
 * StringBuilder(prefix) throw NullPointerException on a null prefix, while the + and append-only
 * forms write null as text.
 */
package androidx.activity;

import android.os.Parcelable;

import androidx.fragment.app.e0_2;

import com.google.android.gms.internal.firebase_auth_api.zzxr;
import com.google.android.recaptcha.internal.zzhh;
import com.google.common.collect.r5;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

/**
 * Static helpers for string building, size arithmetic, bundled service lists and cast checks.
 */
public abstract class h_2 {
    /**
     * Returns the bundled {@code kotlinx.coroutines.internal.m_2} providers, wrapping any failure
     * in a ServiceConfigurationError.
     */
    public static Iterator A() {
        try {
            // The array holds one fixed instance, so the iterator yields exactly one provider; any
            // Throwable during construction, Errors included, becomes a ServiceConfigurationError
            // with the original as cause.
            return Arrays.asList(new kotlinx.coroutines.internal.m_2[]{new kotlinx.coroutines.android.a()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
    }

    /** Throws ClassCastException unless {@code obj} is null. */
    public static void B(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    public static int a(int value, int size, int extra) {
        // Plain int addition, so a sum past Integer.MAX_VALUE wraps negative.
        return zzhh.zzy(value) + size + extra;
    }

    public static int b(int value, int numerator, int denominator, int offset) {
        // Multiplies before dividing and truncates toward zero: value 7, numerator 3, denominator
        // 2 and offset 10 give 10 + 21 / 2 = 20; a zero denominator throws ArithmeticException,
        // and a large product can wrap before the division.
        return offset + ((value * numerator) / denominator);
    }

    public static zzxr c(Integer num, ByteBuffer byteBuffer) {
        // putInt writes at the buffer's position and throws BufferOverflowException with fewer
        // than four bytes left; array() passes the whole backing array, not just the written
        // bytes, and a null num throws on unboxing.
        return zzxr.zza(byteBuffer.putInt(num.intValue()).array());
    }

    public static String d(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String e(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String f(String prefix, int first, String middle, int second) {
        return new StringBuilder(prefix).append(first).append(middle).append(second).toString();
    }

    public static String g(String prefix, long value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String h(String prefix, e0_2 value, String suffix) {
        // value is appended through String.valueOf, so its toString decides the text and a null
        // value appears as null.
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String i(String first, String second) {
        // String + turns a null argument into the text null instead of throwing.
        return first + second;
    }

    public static String j(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    public static String k(StringBuilder builder, String first, String second) {
        // Appends to the caller's builder, so the added text stays in it after the call.
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static StringBuilder l(String text) {
        // The empty builder is created first, so a null text is appended as null rather than
        // throwing.
        return new StringBuilder().append(text);
    }

    public static StringBuilder m(String prefix, int value, String suffix) {
        // Returns the builder unfinished so callers can keep appending.
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder n(String prefix, int first, String middle, int second, String suffix) {
        return new StringBuilder(prefix).append(first).append(middle).append(second).append(suffix);
    }

    public static StringBuilder o(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder p(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    public static StringBuilder q(String first, String second, String third, String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }

    /** Stores {@code list} under {@code key} and returns a new list holding only {@code first}. */
    public static ArrayList r(int key, HashMap map, ArrayList list, int capacity, String first) {
        // The key is boxed to Integer and replaces any earlier list under it; capacity only sizes
        // the new list's storage, and a negative value throws IllegalArgumentException.
        map.put(key, list);
        ArrayList newList = new ArrayList(capacity);
        newList.add(first);
        return newList;
    }

    /**
     * Returns the bundled {@code kotlinx.coroutines.z_2} providers, wrapping any failure
     * in a ServiceConfigurationError.
     */
    public static Iterator s() {
        try {
            // Like A, the iterator yields exactly one fixed provider, and any failure is wrapped
            // with its cause.
            return Arrays.asList(new kotlinx.coroutines.z_2[]{new kotlinx.coroutines.android.b_2()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
    }

    /** Throws ClassCastException unless {@code parcelable} is null. */
    public static void t(Parcelable parcelable) {
        if (parcelable != null) {
            throw new ClassCastException();
        }
    }

    public static void u(r5 value) {
        // Throws for every argument, null included, unlike B, t and w.
        throw new ClassCastException();
    }

    public static void v(Object obj) {
        throw new ClassCastException();
    }

    /** Throws ClassCastException unless {@code context} is null. */
    public static void w(kotlin.coroutines.h_2 context) {
        if (context != null) {
            throw new ClassCastException();
        }
    }

    public static int x(int value, int first, int second, int third) {
        // Adds three ints to z_2.v(value); the sum wraps on overflow.
        return com.google.protobuf.z_2.v(value) + first + second + third;
    }

    public static String y(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static String z(String first, String second, String third) {
        return first + second + third;
    }
}
