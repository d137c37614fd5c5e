package JRPC;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

// Run with -DJRPC_Ports=47310:4, that is ports 47310 to 47313 (see pom.xml).
class PortsTest {

  @Test
  void serversBindInsideTheRangeAndUnregisteringFreesTheirPorts() throws Exception {
    TestServer a = new TestServer(true);  // embeds the portmapper
    assertEquals(47310, a.StartTCP(0));
    assertEquals(47311, a.StartUDP(0));
    assertTrue(a.RegisterServer(47310, true));
    assertTrue(a.RegisterServer(47311, false));
    assertEquals(47310, new Pmap(TestServer.PROG, 1, 6, 0).getPort(TestServer.local()));

    TestServer b = new TestServer(false);
    b.ServerProg = TestServer.PROG + 1;
    assertEquals(47312, b.StartTCP(0));
    assertEquals(47313, b.StartUDP(0));
    RPCError e = assertThrows(RPCError.class, () -> b.StartTCP(0));
    assertEquals("Can't create TCP service.", e.getMessage());
    assertThrows(RPCError.class, () -> b.StartUDP(0));

    assertTrue(a.UnregisterServer());
    a.ssock.close();
    a.dsock.close();
    waitUntilFree(47310, 47311);
    assertEquals(47310, b.StartTCP(0));
    assertEquals(47311, b.StartUDP(0));
    b.ssock.close();
    b.dsock.close();
  }

  // A socket closed while its server thread waits in accept or receive may
  // keep its port until that thread has left: wait for it (up to 5 s).
  static void waitUntilFree(int tcp, int udp) throws Exception {
    for (int i = 0; i < 250; i++) {
      try (ServerSocket s = new ServerSocket(tcp); DatagramSocket d = new DatagramSocket(udp)) {
        return;
      } catch (IOException e) {
        Thread.sleep(20);
      }
    }
  }
}
