// Example: a server for program 0x20000101 version 1.
//  procedure 1 adds two integers, procedure 2 upper-cases a string.
// Start: java -cp target/classes:target/test-classes example.ExampleServer
package example;

import JRPC.JRPCServer;
import JRPC.RPCError;
import JRPC.XDRStream;
import JRPC.XDRType;
import JRPC.XDRstring;

public class ExampleServer extends JRPCServer {

  public static final int PROG = 0x20000101;
  public static final int VERS = 1;

  // The two integers of procedure 1.
  public static class Pair implements XDRType {
    public int a, b;

    public void xdr_encode(XDRStream xdrs) {
      xdrs.xdr_encode_int(a);
      xdrs.xdr_encode_int(b);
    }

    public void xdr_decode(XDRStream xdrs) throws RPCError {
      a = xdrs.xdr_decode_int();
      b = xdrs.xdr_decode_int();
    }
  }

  public ExampleServer() {
    super(PROG, VERS, true);  // true: embed a portmapper unless one runs
  }

  // In replay the recorded calls come with out == null: nothing is written then.
  public synchronized boolean DoCall(int proc, XDRStream in, XDRStream out) {
    try {
      switch (proc) {
      case 1:
        Pair p = new Pair();
        p.xdr_decode(in);
        System.out.println("add " + p.a + " " + p.b);
        if (out != null) out.xdr_encode_int(p.a + p.b);
        return true;
      case 2:
        XDRstring s = new XDRstring();
        s.xdr_decode(in);
        System.out.println("upper " + s.value);
        if (out != null) out.xdr_encode_string(s.value.toUpperCase());
        return true;
      default:
        return false;
      }
    } catch (RPCError e) {
      return false;
    }
  }

  public static void main(String[] args) throws RPCError {
    final ExampleServer server = new ExampleServer();
    int tcp = server.StartTCP(0);
    int udp = server.StartUDP(0);
    boolean registered = server.RegisterServer(tcp, true) & server.RegisterServer(udp, false);
    System.out.println("ExampleServer: TCP port " + tcp + ", UDP port " + udp + ", registered: " + registered);
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() { server.UnregisterServer(); }
    });
  }
}
