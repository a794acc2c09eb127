/*
 * Computes how many bytes protocol buffer fields take once encoded, and declares the abstract
 * write operations that a concrete output implements. Each per-field size helper adds a tag size
 * from t to a payload size. The payload is a fixed 1, 4 or 8 bytes, a varint length from v or x,
 * or a varint length prefix plus the body. y is the shared write path for strings that cannot be
 * encoded as well-formed UTF-8.
 */
package com.google.protobuf;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class z_2 extends j_2 {

  public v2_2 a;

  public static final Logger b = Logger.getLogger(z_2.class.getName());
  public static final boolean c = u3_2.e;

  public static int c(int fieldNumber) {
    return t(fieldNumber) + 1;
  }

  public static int d(int fieldNumber, ByteString value) {
    int tagSize = t(fieldNumber);
    int valueSize = value.size();
    // Length-delimited layout is tag, then a varint byte count, then the bytes; for example field
    // 1 with 300 bytes gives 1 + 2 + 300 = 303.
    return tagSize + v(valueSize) + valueSize;
  }

  public static int e(int fieldNumber) {
    return t(fieldNumber) + 8;
  }

  public static int f(int fieldNumber, int value) {
    int tagSize = t(fieldNumber);
    int valueSize = l(value);
    return tagSize + valueSize;
  }

  public static int g(int fieldNumber) {
    return t(fieldNumber) + 4;
  }

  public static int h(int fieldNumber) {
    return t(fieldNumber) + 8;
  }

  public static int i(int fieldNumber) {
    return t(fieldNumber) + 4;
  }

  public static int j(int fieldNumber, e2_2 value, y2_2 schema) {
    int tagSize = t(fieldNumber);
    int valueSize = ((b_2) value).getSerializedSize(schema);
    // The tag size is counted twice because the body is framed by a tag on both sides.
    return tagSize + valueSize + tagSize;
  }

  /**
   * Goes through l, so a negative value costs the tag plus 10 bytes.
   */
  public static int k(int fieldNumber, int value) {
    int tagSize = t(fieldNumber);
    int valueSize = l(value);
    return tagSize + valueSize;
  }

  public static int m(int fieldNumber, long value) {
    int tagSize = t(fieldNumber);
    int valueSize = x(value);
    return tagSize + valueSize;
  }

  public static int n(int fieldNumber) {
    return t(fieldNumber) + 4;
  }

  public static int o(int fieldNumber) {
    return t(fieldNumber) + 8;
  }

  /**
   * The zigzag transform maps -1 to 1, 1 to 2 and -2 to 3, so small negative numbers stay one byte
   * instead of ten.
   */
  public static int p(int fieldNumber, int value) {
    int tagSize = t(fieldNumber);
    int valueSize = v((value << 1) ^ (value >> 31));
    return tagSize + valueSize;
  }

  public static int q(int fieldNumber, long value) {
    int tagSize = t(fieldNumber);
    int valueSize = x((value << 1) ^ (value >> 63));
    return tagSize + valueSize;
  }

  public static int r(int fieldNumber, String value) {
    int tagSize = t(fieldNumber);
    int valueSize = s(value);
    return tagSize + valueSize;
  }

  /**
   * If the string holds an unpaired surrogate, the length comes from encoding it with n1_2.a
   * instead; either way the result is a varint prefix plus the byte length.
   */
  public static int s(String value) {
    int length;
    try {
      length = w3_2.e(value);
    } catch (Utf8$UnpairedSurrogateException e) {
      length = value.getBytes(n1_2.a).length;
    }
    return v(length) + length;
  }

  /**
   * The low three bits hold the wire type and never change the varint width, so shifting alone is
   * enough; field 15 gives 120 and 1 byte, field 16 gives 128 and 2 bytes.
   */
  public static int t(int fieldNumber) {
    return v(fieldNumber << 3);
  }

  public static int u(int fieldNumber, int value) {
    int tagSize = t(fieldNumber);
    int valueSize = v(value);
    return tagSize + valueSize;
  }

  public static int w(int fieldNumber, long value) {
    int tagSize = t(fieldNumber);
    int valueSize = x(value);
    return tagSize + valueSize;
  }

  /**
   * Negative ints are sign-extended to 64 bits when written, which always takes 10 varint bytes.
   */
  public static int l(int value) {
    if (value >= 0) {
      return v(value);
    } else {
      return 10;
    }
  }

  /**
   * Counts 7-bit groups by testing whether any bit at or above 7, 14, 21 or 28 is set; 300 has
   * bits above 7 but none above 14, so it takes 2 bytes, and any negative value reaches 5.
   */
  public static int v(int value) {
    if ((value & (~0 << 7)) == 0) {
      return 1;
    }
    if ((value & (~0 << 14)) == 0) {
      return 2;
    }
    if ((value & (~0 << 21)) == 0) {
      return 3;
    }
    if ((value & (~0 << 28)) == 0) {
      return 4;
    }
    return 5;
  }

  public static int x(long value) {
    if ((value & (~0L << 7)) == 0) {
      return 1;
    }
    // A negative long has its top bit set, which needs all ten 7-bit groups.
    if (value < 0) {
      return 10;
    }
    // After the one-byte case fails, the shifts narrow the size down; 2^35 adds 4, shifts down to
    // 128, passes both remaining checks and ends at 6, matching its 36 bits.
    int n = 2;
    if ((value & (~0L << 35)) != 0) {
      n += 4;
      value >>>= 28;
    }
    if ((value & (~0L << 21)) != 0) {
      n += 2;
      value >>>= 14;
    }
    if ((value & (~0L << 14)) != 0) {
      n += 1;
    }
    return n;
  }

  public abstract void A(int fieldNumber, boolean value) throws IOException;
  public abstract void B(byte[] value, int length) throws IOException;
  public abstract void C(int fieldNumber, ByteString value) throws IOException;
  public abstract void D(ByteString value) throws IOException;
  public abstract void E(int fieldNumber, int value) throws IOException;
  public abstract void F(int value) throws IOException;
  public abstract void G(int fieldNumber, long value) throws IOException;
  public abstract void H(long value) throws IOException;
  public abstract void I(int fieldNumber, int value) throws IOException;
  public abstract void J(int value) throws IOException;
  public abstract void K(int fieldNumber, e2_2 value, y2_2 schema) throws IOException;
  public abstract void L(e2_2 value) throws IOException;
  public abstract void M(int fieldNumber, String value) throws IOException;
  public abstract void N(String value) throws IOException;
  public abstract void O(int fieldNumber, int value) throws IOException;
  public abstract void P(int fieldNumber, int value) throws IOException;
  public abstract void Q(int value) throws IOException;
  public abstract void R(int fieldNumber, long value) throws IOException;
  public abstract void S(long value) throws IOException;

  /**
   * Logs a warning, writes the byte length through Q and then the bytes; an index overflow while
   * writing is rethrown as the out-of-space exception, keeping the original as its cause.
   */
  public final void y(String value, Utf8$UnpairedSurrogateException e) throws IOException {
    b.log(Level.WARNING, "Converting ill-formed UTF-16. Your Protocol Buffer will not round trip correctly!", e);
    byte[] bytes = value.getBytes(n1_2.a);
    try {
      this.Q(bytes.length);
      b(bytes, 0, bytes.length);
    } catch (IndexOutOfBoundsException e1) {
      throw new CodedOutputStream$OutOfSpaceException(e1);
    }
  }

  public abstract void z(byte value) throws IOException;
}
