/*
 * Integration tests for JRPC calls against a TestServer and a standalone Portmapper, both started
 * once for the whole class. start brings up the portmapper first, then the server on free TCP and
 * UDP ports, and registers both, so that clients built without a port can look them up; stop
 * unregisters before it closes the sockets. Other tests use small hand-written fake servers, one
 * that fragments its reply and others that stay silent, to exercise ClientTCP and ClientUDP
 * framing and timeouts. A Dump type reads the portmapper's registration list.
 */
package JRPC;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Serving, TCP and UDP calls, the client facade, the portmapper and
// registering, run with the tuning properties that pom.xml sets.
class CallTest {

  /**
   * Shared by every test and started once; secondPortmapperRefuses relies on this one still
   * holding the portmapper port.
   */
  static Portmapper portmapper;
  static TestServer server;
  static int tcpPort, udpPort;

  @BeforeAll
  static void start() throws Exception {
    // Started before the registrations below, which must be visible to Pmap lookups and to
    // JRPCClient constructors that are given no port.
    portmapper = new Portmapper();
    server = new TestServer(false);
    // StartTCP and StartUDP return the port they actually bound, which registration and the direct
    // clients need.
    tcpPort = server.StartTCP(0);
    udpPort = server.StartUDP(0);
    assertTrue(server.RegisterServer(tcpPort, true));
    assertTrue(server.RegisterServer(udpPort, false));
  }

  @AfterAll
  static void stop() throws Exception {
    // Unregister first, while the portmapper is still answering.
    server.UnregisterServer();
    server.ssock.close();
    server.dsock.close();
    portmapper.ssock.close();
    portmapper.dsock.close();
  }

  /**
   * Calls procedure 1 with v and returns the decoded reply; TestServer answers v + 1, so add(c,
   * 41) gives 42.
   */
  static int add(ClientGeneric c, int v) throws Exception {
    XDRint r = new XDRint();
    c.Call(1, TestServer.xint(v), r);
    return r.value;
  }

  @Test
  void callsOverTcpAndUdpWithPortFoundOrGiven() throws Exception {
    // The first two clients get their port from the portmapper, and the last two are pointed at
    // the bound ports directly; all four must give the same answers.
    ClientGeneric[] clients = {
      new JRPCClient(TestServer.local(), TestServer.PROG, 1, true).GetClient(),
      new JRPCClient(TestServer.local(), TestServer.PROG, 1, false).GetClient(),
      new ClientTCP(TestServer.local(), TestServer.PROG, 1, tcpPort),
      new ClientUDP(TestServer.local(), TestServer.PROG, 1, udpPort)};
    for (ClientGeneric c : clients) {
      assertEquals(42, add(c, 41));
      XDRstring r = new XDRstring();
      c.Call(2, TestServer.xstring("abc"), r);
      assertEquals("ABC", r.value);
      c.close();
    }
    // A fresh TCP call checks that the sender DoCall recorded is the loopback address this client
    // came from.
    new ClientTCP(TestServer.local(), TestServer.PROG, 1, tcpPort).Call(1, TestServer.xint(0), new XDRint());
    assertEquals(TestServer.local(), server.sender);
  }

  @Test
  void wrongProgramVersionOrProcedureIsReported() throws Exception {
    for (boolean tcp : new boolean[] {true, false}) {
      int port = tcp ? tcpPort : udpPort;
      // PROG + 1 is not served here, so the server rejects the call itself with Program
      // unavailable.
      RPCError e = assertThrows(RPCError.class, () ->
          add(new JRPCClient(TestServer.local(), TestServer.PROG + 1, 1, port, tcp).GetClient(), 77));
      assertTrue(e.getMessage().contains("Program unavailable"), e.getMessage());
      e = assertThrows(RPCError.class, () ->
          add(new JRPCClient(TestServer.local(), TestServer.PROG, 2, port, tcp).GetClient(), 77));
      assertTrue(e.getMessage().contains("Program mismatch"), e.getMessage());
      // 77 is used only in these rejected calls, so its absence from calls shows that neither of
      // them reached DoCall.
      assertFalse(server.calls.contains("1:77"));  // the procedure did not run
      JRPCClient c = new JRPCClient(TestServer.local(), TestServer.PROG, 1, port, tcp);
      // Procedure 9 reaches DoCall, which returns false, and the client reports Procedure
      // unavailable.
      e = assertThrows(RPCError.class, () -> c.Call(9, new XDRvoid(), new XDRvoid()));
      assertTrue(e.getMessage().contains("Procedure unavailable"), e.getMessage());
    }
  }

  @Test
  void udpServerDropsAPacketThatIsNoCallAndGoesOn() throws Exception {
    // Three bytes cannot even hold a transaction id, so the server has to drop the datagram; the
    // add that follows shows that its receive loop kept running.
    try (DatagramSocket s = new DatagramSocket()) {
      s.send(new DatagramPacket(new byte[3], 3, TestServer.local(), udpPort));
    }
    assertEquals(11, add(new ClientUDP(TestServer.local(), TestServer.PROG, 1, udpPort), 10));
  }

  @Test
  void unregisteredProgramIsNotAvailable() {
    for (boolean tcp : new boolean[] {true, false}) {
      // No port is given, so the JRPCClient constructor asks the portmapper, which has no entry
      // for this program, and the constructor throws.
      RPCError e = assertThrows(RPCServerError.class,
          () -> new JRPCClient(TestServer.local(), 0x2000ffff, 1, tcp));
      assertTrue(e.getMessage().startsWith("Server not available"));
    }
  }

  @Test
  void replyInSeveralFragmentsIsJoined() throws Exception {
    // A fake TCP server that reads one record-marked call and answers with a reply split into two
    // record fragments.
    ServerSocket fake = new ServerSocket(0);
    Thread t = new Thread(() -> {
      try (Socket s = fake.accept()) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // The top bit of the record mark flags the last fragment; masking it off leaves the length
        // of the call.
        byte[] call = new byte[in.readInt() & 0x7fffffff];
        in.readFully(call);
        ReplyHeader h = new ReplyHeader();
        // The xid is copied from the first int of the call so that the reply answers this call.
        h.xid = new XDRStream(call, call.length).xdr_decode_int();
        h.ar_verf = new Auth();
        XDRStream reply = new XDRStream();
        h.xdr_encode(reply);
        reply.xdr_encode_int(7);
        byte[] b = reply.get_data();
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // The first fragment is 10 bytes with the last-fragment bit clear; the pause lets the
        // client read it before the rest arrives.
        out.writeInt(10);
        out.write(b, 0, 10);
        out.flush();
        Thread.sleep(100);
        // The second fragment carries the remaining bytes with the top bit set, ending the record;
        // the client must join both fragments to decode 7.
        out.writeInt((b.length - 10) | 0x80000000);
        out.write(b, 10, b.length - 10);
        out.flush();
        // Keeps the socket open while the client decodes the reply.
        Thread.sleep(500);
      } catch (Exception e) { }
    });
    t.start();
    assertEquals(7, add(new ClientTCP(TestServer.local(), TestServer.PROG, 1, fake.getLocalPort()), 1));
    t.join();
    fake.close();
  }

  @Test
  void silentTcpServerTimesOutAfterTheGenericTimeout() throws Exception {
    // Connections wait in the backlog but are never read or answered, so only the client's generic
    // timeout can end the call.
    try (ServerSocket silent = new ServerSocket(0)) {
      ClientTCP c = new ClientTCP(TestServer.local(), TestServer.PROG, 1, silent.getLocalPort());
      long start = System.currentTimeMillis();
      assertThrows(RPCTimeoutError.class, () -> add(c, 1));
      long took = System.currentTimeMillis() - start;
      assertTrue(took >= 1500 && took < 5000, "took " + took);  // JRPC_ClientGenericTimeout=1500
    }
  }

  @Test
  void udpResendsUntilTheTimeout() throws Exception {
    // A UDP socket that counts the datagrams it gets but never replies.
    try (DatagramSocket silent = new DatagramSocket(0)) {
      AtomicInteger received = new AtomicInteger();
      Thread t = new Thread(() -> {
        try {
          while (true) {
            silent.receive(new DatagramPacket(new byte[9000], 9000));
            received.incrementAndGet();
          }
        } catch (Exception e) { }
      });
      t.start();
      // The last argument, 1000, bounds the call, so the timeout must not come earlier; at 200 ms
      // per resend that leaves room for about five sends, and the test asks for at least four to
      // allow for scheduling.
      JRPCClient c = new JRPCClient(TestServer.local(), TestServer.PROG, 1, silent.getLocalPort(), false, 1000);
      long start = System.currentTimeMillis();
      assertThrows(RPCTimeoutError.class, () -> c.Call(1, TestServer.xint(1), new XDRint()));
      assertTrue(System.currentTimeMillis() - start >= 1000);
      // JRPC_ClientUDP_RetryTimeout=200: sent again every 200 ms
      assertTrue(received.get() >= 4, "received " + received.get());
    }
  }

  @Test
  void facadeCallsTheClientItHolds() throws Exception {
    // A facade with no client: Call must fail with a fixed message, while SetTimeout and
    // CloseClient must not throw.
    JRPCClient c = new JRPCClient((ClientGeneric) null);
    RPCError e = assertThrows(RPCError.class, () -> c.Call(1, TestServer.xint(1), new XDRint()));
    assertEquals("No protocol client.", e.getMessage());
    c.SetTimeout(100);
    c.CloseClient();
    ClientTCP tcp = new ClientTCP(TestServer.local(), TestServer.PROG, 1);
    // SetClient replaces the held client, and GetClient returns that same object.
    c.SetClient(tcp);
    assertSame(tcp, c.GetClient());
    c.SetTimeout(2000);
    XDRint r = new XDRint();
    c.Call(1, TestServer.xint(1), r);
    assertEquals(2, r.value);
    c.CloseClient();
    // After CloseClient, a call fails with a message that differs from the one given when there is
    // no client at all.
    e = assertThrows(RPCError.class, () -> c.Call(1, TestServer.xint(1), new XDRint()));
    assertEquals("Uninitialized Client", e.getMessage());
  }

  @Test
  void noThreadPoolRunServesEachConnection() throws Exception {
    // No StartTCP here: the socket is set by hand and noThreadPoolRun serves it on a thread of its
    // own.
    TestServer s = new TestServer(false);
    s.ssock = new ServerSocket(0);
    Thread t = new Thread(s::noThreadPoolRun);
    t.start();
    // Two connections in a row show that the loop goes on after the first connection ends.
    for (int i = 0; i < 2; i++)
      assertEquals(6, add(new ClientTCP(TestServer.local(), TestServer.PROG, 1, s.ssock.getLocalPort()), 5));
    assertEquals(TestServer.local(), s.sender);  // the address of the handler's own client
    // Closing the server socket must make noThreadPoolRun return; the join waits up to 2 s for
    // that.
    s.ssock.close();
    t.join(2000);
    assertFalse(t.isAlive());
  }

  // A DUMP reply: the list of registrations.
  static class Dump implements XDRType {
    List<Pmap> list = new ArrayList<Pmap>();
    /**
     * Never sent, so encoding writes nothing.
     */
    public void xdr_encode(XDRStream xdrs) { }
    public void xdr_decode(XDRStream xdrs) throws RPCError {
      // Each entry is preceded by a boolean, and the list ends at the first false.
      while (xdrs.xdr_decode_boolean()) {
        Pmap p = new Pmap();
        p.xdr_decode(xdrs);
        list.add(p);
      }
    }
  }

  @Test
  void portmapperProceduresOverUdpAndTcp() throws Exception {
    // The same sequence runs over UDP and then over TCP against the portmapper's fixed port.
    ClientGeneric[] clients = {
      new ClientUDP(TestServer.local(), Pmap.PMAPPROG, Pmap.PMAPVERS, Pmap.PMAPPORT),
      new ClientTCP(TestServer.local(), Pmap.PMAPPROG, Pmap.PMAPVERS, Pmap.PMAPPORT)};
    for (ClientGeneric c : clients) {
      // Protocol 6 is TCP and 17 is UDP, as the dump check below uses.
      Pmap entry = new Pmap(0x2000eeee, 3, 6, 1234);
      XDRboolean ok = new XDRboolean();
      XDRint port = new XDRint();
      Dump dump = new Dump();
      c.Call(Pmap.PMAPPROC_NULL, new XDRvoid(), new XDRvoid());
      c.Call(Pmap.PMAPPROC_SET, entry, ok);
      assertTrue(ok.value);
      // other versions of the program keep their own entries
      Pmap other = new Pmap(0x2000eeee, 4, 6, 4321);
      c.Call(Pmap.PMAPPROC_SET, other, ok);
      assertTrue(ok.value);
      // Unsetting version 5, which was never set, reports false.
      c.Call(Pmap.PMAPPROC_UNSET, new Pmap(0x2000eeee, 5, 0, 0), ok);
      assertFalse(ok.value);
      c.Call(Pmap.PMAPPROC_GETPORT, other, port);
      assertEquals(4321, port.value);
      // Removing version 4 leaves version 3 alone, so its lookup below still gives 1234.
      c.Call(Pmap.PMAPPROC_UNSET, other, ok);
      assertTrue(ok.value);
      c.Call(Pmap.PMAPPROC_GETPORT, entry, port);
      assertEquals(1234, port.value);
      c.Call(Pmap.PMAPPROC_DUMP, new XDRvoid(), dump);
      assertTrue(dump.list.stream().anyMatch(p -> p.prog == 0x2000eeee && p.port == 1234));
      // The UDP registration made by start shows up in the list too, with protocol 17.
      assertTrue(dump.list.stream().anyMatch(p -> p.prog == TestServer.PROG && p.port == udpPort && p.prot == 17));
      c.Call(Pmap.PMAPPROC_UNSET, entry, ok);
      assertTrue(ok.value);
      // A lookup with no entry gives port 0, and a second unset of the same entry reports false.
      c.Call(Pmap.PMAPPROC_GETPORT, entry, port);
      assertEquals(0, port.value);
      c.Call(Pmap.PMAPPROC_UNSET, entry, ok);
      assertFalse(ok.value);
      c.close();
    }
  }

  @Test
  void secondPortmapperRefuses() {
    // The portmapper from start is still running, so a second one refuses when it is constructed.
    RPCError e = assertThrows(RPCError.class, Portmapper::new);
    assertEquals("Other Portmapper is running, terminating", e.getMessage());
  }

  @Test
  void registerAndUnregister() throws Exception {
    TestServer s = new TestServer(false);
    // A program number of its own keeps this registration apart from the class server's.
    s.ServerProg = 0x2000dddd;
    int port = s.StartTCP(0);
    assertTrue(s.RegisterServer(port, true));
    // getPort asks the portmapper on the given host: it finds the new TCP port, then 0 once the
    // server has unregistered.
    assertEquals(port, new Pmap(0x2000dddd, 1, 6, 0).getPort(TestServer.local()));
    assertTrue(s.UnregisterServer());
    assertEquals(0, new Pmap(0x2000dddd, 1, 6, 0).getPort(TestServer.local()));
    // With no registration left, the ClientTCP constructor, which looks up the port itself, throws
    // RPCServerError.
    RPCError e = assertThrows(RPCServerError.class, () -> new ClientTCP(TestServer.local(), 0x2000dddd, 1));
    assertTrue(e.getMessage().startsWith("Server not available"));
    s.ssock.close();
  }

  @Test
  void tuningPropertiesTakeEffect() {
    // These values differ from the defaults that BadPropertiesTest expects (30000, 2000, 50),
    // which shows that the tuning properties were read.
    assertEquals(1500, ClientGeneric.genericTimeout);
    assertEquals(1000, Pmap.PMAP_TIMEOUT);
    assertEquals(8, JRPCServer.threadPoolSize);
  }
}
