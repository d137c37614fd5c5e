/*
 * Checks that unreadable tuning properties are reported on standard output and replaced by
 * defaults. The test swaps System.out for a buffer while it builds a server, a UDP client and a
 * Pmap, so the warnings these print land in the buffer. It then checks the messages and the static
 * values left behind.
 */
package JRPC;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

// Run with non-numeric tuning values, a malformed JRPC_Ports and JRPC_debug (see pom.xml).
class BadPropertiesTest {

  @Test
  void badValuesAreReportedAndDefaultsKept() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    TestServer s;
    int port;
    try {
      s = new TestServer(false);
      port = s.StartTCP(0);
      new ClientUDP(TestServer.local(), TestServer.PROG, 1, 1).close();
      new Pmap();
    } finally {
      // Restored in finally so that a failing constructor does not leave later output going into
      // the buffer.
      System.setOut(stdout);
    }
    String out = printed.toString();
    assertTrue(out.contains("** JRPC_ClientGenericTimeout has non-numeric value (soon)\n** Using default value 30000 ms"), out);
    assertTrue(out.contains("** JRPC_ClientUDP_RetryTimeout has non-numeric value (x)\n** Using default value 30000 ms"), out);
    assertTrue(out.contains("** JRPC_ConnectionTimeout has non-numeric value (1s)\n** Using default value 2000 ms"), out);
    assertTrue(out.contains("** JRPC_ServerThreadPoolSize has non-numeric value (many)"), out);
    assertTrue(out.contains("** JRPC_Ports specified incorrectly, ignoring."), out);
    assertTrue(out.contains("JRPC: Server TCP port number " + port), out);  // JRPC_debug
    assertEquals(30000, ClientGeneric.genericTimeout);
    assertEquals(2000, Pmap.PMAP_TIMEOUT);
    // 50 is the pool size kept when the property value is not a number.
    assertEquals(50, JRPCServer.threadPoolSize);
    assertFalse(Ports.areRestricted());
    assertNotEquals(47300, port);
    // The server was started but never registered, so only its TCP socket needs closing.
    s.ssock.close();
  }
}
