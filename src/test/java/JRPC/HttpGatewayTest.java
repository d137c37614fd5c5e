package JRPC;

import static org.junit.jupiter.api.Assertions.*;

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
    String url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/cgi-bin/rpcgw";
    try {
      for (boolean tcp : new boolean[] {true, false}) {
        ClientHTTP c = new ClientHTTP("localhost", url, "127.0.0.1", TestServer.PROG, 1, tcp);
        XDRstring r = new XDRstring();
        c.Call(2, TestServer.xstring("a b+c%d&=~"), r);
        assertEquals("A B+C%D&=~", r.value);
        XDRint sum = new XDRint();
        c.Call(1, TestServer.xint(-2), sum);
        assertEquals(-1, sum.value);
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
}
