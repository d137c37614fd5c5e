/*
 * Tests ClientHTTP, which sends calls as HTTP requests. The first test runs the whole path: a
 * standalone Portmapper, a TestServer registered on TCP and UDP, and an RpcGateway on a free port
 * through which each call reaches the server. The second test replaces the gateway with a small
 * HttpServer that writes its reply in two parts, to check that the client reads the whole body.
 */
package JRPC;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import gateway.RpcGateway;

class HttpGatewayTest {

  @Test
  void callsGoThroughTheGatewayOverTcpAndUdp() throws Exception {
    Portmapper portmapper = new Portmapper();
    TestServer server = new TestServer(false);
    server.RegisterServer(server.StartTCP(0), true);
    server.RegisterServer(server.StartUDP(0), false);
    HttpServer gateway = RpcGateway.start(0);
    // The port is the one the gateway bound when started on 0; the path must match the gateway's
    // context.
    String url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/cgi-bin/rpcgw";
    try {
      for (boolean tcp : new boolean[] {true, false}) {
        // The last argument switches between TCP and UDP, and both settings must give the same
        // answers.
        ClientHTTP c = new ClientHTTP("localhost", url, "127.0.0.1", TestServer.PROG, 1, tcp);
        XDRstring r = new XDRstring();
        // Space, plus, percent, ampersand, equals and tilde must all survive the encoding of the
        // request unchanged.
        c.Call(2, TestServer.xstring("a b+c%d&=~"), r);
        assertEquals("A B+C%D&=~", r.value);
        XDRint sum = new XDRint();
        c.Call(1, TestServer.xint(-2), sum);
        assertEquals(-1, sum.value);
        // An unknown procedure comes back as an RPCError that puts the server's reason after the
        // Call failed prefix.
        RPCError e = assertThrows(RPCError.class, () -> c.Call(9, new XDRvoid(), new XDRvoid()));
        assertTrue(e.getMessage().startsWith("Call failed: "), e.getMessage());
        assertTrue(e.getMessage().contains("Procedure unavailable"), e.getMessage());
      }
    } finally {
      gateway.stop(0);
      server.UnregisterServer();
      server.ssock.close();
      server.dsock.close();
      portmapper.ssock.close();
      portmapper.dsock.close();
    }
  }

  @Test
  void replyThatArrivesInPartsIsReadWhole() throws Exception {
    // 100000 characters make a reply far larger than the first 100-byte write.
    String big = new String(new char[100000]).replace('\0', 'z');
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/cgi-bin/rpcgw", ex -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      IoUtilities.copyStream(ex.getRequestBody(), body);
      // The body is URL-encoded ISO-8859-1, which maps each byte to one char, so decoding and
      // getBytes give back the raw call.
      byte[] call = URLDecoder.decode(body.toString("ISO-8859-1"), "ISO-8859-1").getBytes("ISO-8859-1");
      XDRStream reply = new XDRStream();
      try {
        // The reply is only the call's xid followed by the result string, which is the form the
        // client decodes here.
        reply.xdr_encode_int(new XDRStream(call, call.length).xdr_decode_int());
      } catch (RPCError e) { }
      reply.xdr_encode_string(big);
      byte[] b = reply.get_data();
      ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      // The declared length is the whole reply, so the client has to keep reading past the first
      // 100 bytes and the 300 ms pause.
      ex.sendResponseHeaders(200, b.length);
      OutputStream out = ex.getResponseBody();
      out.write(b, 0, 100);
      out.flush();
      try { Thread.sleep(300); } catch (InterruptedException e) { }
      out.write(b, 100, b.length - 100);
      out.close();
    });
    http.start();
    try {
      ClientHTTP c = new ClientHTTP("localhost", "http://127.0.0.1:" + http.getAddress().getPort()
          + "/cgi-bin/rpcgw", "127.0.0.1", TestServer.PROG, 1, true);
      XDRstring r = new XDRstring();
      c.Call(2, TestServer.xstring("x"), r);
      assertEquals(big, r.value);
    } finally {
      http.stop(0);
    }
  }
}
