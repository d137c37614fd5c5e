/*
 * Exercises XDRStream and XDRInputStream. Each encoder writes into a growing in-memory buffer, and
 * the same values are read back both from that buffer and from a stream over its bytes. Other
 * tests cover the static string charset, reading past the end as a decode error, and a stream that
 * stops sending, which must end with a timeout instead of blocking.
 */
package JRPC;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.jupiter.api.Test;

class XdrTest {

  @Test
  void everyTypeRoundTrips() throws Exception {
    // Eight bytes hold only the first two values, so the later encodes force the buffer to grow.
    XDRStream x = new XDRStream(8);  // grows past its first allocation
    x.xdr_encode_int(-7);
    x.xdr_encode_long(1L << 40);
    x.xdr_encode_short((short) -2);
    x.xdr_encode_char('z');
    x.xdr_encode_boolean(true);
    x.xdr_encode_float(1.5f);
    x.xdr_encode_double(-2.25);
    // A fixed-length opaque has no length word, and its 3 bytes pad to 4; the 5-byte variable one
    // below takes a length word plus 8, giving 12.
    x.xdr_encode_opaque(new byte[] {1, 2, 3}, 3);
    x.xdr_encode_opaque(new byte[] {4, 5, 6, 7, 8});
    // Same rule for strings: a fixed 5 characters takes 8, while "hello" takes 4 + 8 = 12.
    x.xdr_encode_string("abcde", 5);
    x.xdr_encode_string("hello");
    XDRboolean b = new XDRboolean();
    b.value = true;
    b.xdr_encode(x);
    TestServer.xint(9).xdr_encode(x);
    TestServer.xstring("s").xdr_encode(x);
    new XDRvoid().xdr_encode(x);
    // padded to multiples of four bytes
    assertEquals(4 + 8 + 4 + 4 + 4 + 4 + 8 + 4 + 12 + 8 + 12 + 4 + 4 + 8, x.get_length());

    // The bytes are copied out before any decoding, because decoding from x consumes them.
    byte[] data = x.get_data();
    XDRInputStream y = new XDRInputStream(new ByteArrayInputStream(data));
    for (XDRStream s : new XDRStream[] {x, y}) {
      assertEquals(-7, s.xdr_decode_int());
      assertEquals(1L << 40, s.xdr_decode_long());
      assertEquals(-2, s.xdr_decode_short());
      assertEquals('z', s.xdr_decode_char());
      assertTrue(s.xdr_decode_boolean());
      assertEquals(1.5f, s.xdr_decode_float());
      assertEquals(-2.25, s.xdr_decode_double());
      assertArrayEquals(new byte[] {1, 2, 3}, s.xdr_decode_opaque(3));
      assertArrayEquals(new byte[] {4, 5, 6, 7, 8}, s.xdr_decode_opaque());
      assertEquals("abcde", s.xdr_decode_string(5));
      assertEquals("hello", s.xdr_decode_string());
      XDRboolean b2 = new XDRboolean();
      b2.xdr_decode(s);
      assertTrue(b2.value);
      XDRint i = new XDRint();
      i.xdr_decode(s);
      assertEquals(9, i.value);
      XDRstring str = new XDRstring();
      str.xdr_decode(s);
      assertEquals("s", str.value);
      new XDRvoid().xdr_decode(s);
    }
    // Decoding from x consumed every byte.
    assertEquals(0, x.get_length());
  }

  @Test
  void stringsUseTheCodingCharSet() throws Exception {
    XDRStream x = new XDRStream();
    try {
      XDRStream.setCodingCharSet("UTF-16BE");
      x.xdr_encode_string("\u00e9t\u00e9");
      // The three characters take 6 bytes in UTF-16BE, padded to 8, after a 4-byte length.
      assertEquals(4 + 8, x.get_length());
      assertEquals("\u00e9t\u00e9", x.xdr_decode_string());
    } finally {
      // The charset is static and shared, so it is reset here and does not leak into other tests.
      XDRStream.setCodingCharSet(null);
    }
  }

  @Test
  void readingPastTheEndIsADecodeError() throws Exception {
    XDRStream x = new XDRStream();
    x.xdr_encode_short((short) 1);
    // The short used all four bytes, so the int read below finds nothing left.
    x.xdr_decode_short();
    assertThrows(RPCDecodeError.class, x::xdr_decode_int);
    // Two bytes are fewer than an int's four.
    XDRInputStream y = new XDRInputStream(new ByteArrayInputStream(new byte[2]));
    assertThrows(RPCDecodeError.class, y::xdr_decode_int);
    assertThrows(RPCDecodeError.class, () -> y.get_bytes(-1));
  }

  @Test
  void silentStreamTimesOut() throws Exception {
    PipedOutputStream w = new PipedOutputStream();
    XDRInputStream y = new XDRInputStream(new PipedInputStream(w));
    y.setTimeout(200);
    // Only half an int arrives, and the pipe stays open, so the read must wait for the rest.
    w.write(new byte[] {0, 0});
    long start = System.currentTimeMillis();
    assertThrows(RPCTimeoutError.class, y::xdr_decode_int);
    // The timeout error comes only after the 200 ms have passed.
    assertTrue(System.currentTimeMillis() - start >= 200);
    w.close();
  }
}
