// Replacement for the HTTP-to-RPC web gateway that ClientHTTP posts its
// calls to (/cgi-bin/rpcgw). The real gateway is not part of this library;
// this one forwards each call with the library's own ClientTCP or ClientUDP.
// Start: java -cp target/classes:target/test-classes gateway.RpcGateway PORT
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import JRPC.ClientGeneric;
import JRPC.ClientTCP;
import JRPC.ClientUDP;
import JRPC.IoUtilities;
import JRPC.RPCError;
import JRPC.XDRInputStream;
import JRPC.XDRStream;
import JRPC.XDRType;

public class RpcGateway {

  // The procedure's arguments or result as raw XDR bytes.
  static class RawXDR implements XDRType {
    byte[] data = new byte[0];

    public void xdr_encode(XDRStream xdrs) {
      xdrs.put_bytes(data, data.length);
    }

    // A single-fragment TCP reply is read straight from the socket: take
    // what has arrived of it; other replies are whole in the buffer.
    public void xdr_decode(XDRStream xdrs) throws RPCError {
      int n = xdrs.get_length();
      if (xdrs instanceof XDRInputStream) {
        try {
          n = ((XDRInputStream)xdrs).getInput().available();
        } catch (IOException e) {
          throw new RPCError("I/O Error (Server Problem).");
        }
      }
      data = xdrs.get_bytes(n);
    }
  }

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/cgi-bin/rpcgw", RpcGateway::handle);
    server.start();
    return server;
  }

  static void handle(HttpExchange ex) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    IoUtilities.copyStream(ex.getRequestBody(), body);
    byte[] b = URLDecoder.decode(body.toString("ISO-8859-1"), "ISO-8859-1").getBytes("ISO-8859-1");

    byte[] reply;
    String type = "application/octet-stream";
    ClientGeneric client = null;
    try {
      XDRStream call = new XDRStream(b, b.length);
      int id = call.xdr_decode_int();
      InetAddress host = InetAddress.getByName(call.xdr_decode_string());
      int prog = call.xdr_decode_int();
      int vers = call.xdr_decode_int();
      int proc = call.xdr_decode_int();
      boolean useTCP = call.xdr_decode_boolean();
      int timeout = call.xdr_decode_int();
      RawXDR args = new RawXDR();
      args.data = call.get_data();
      RawXDR result = new RawXDR();
      client = useTCP ? new ClientTCP(timeout, host, prog, vers) : new ClientUDP(host, prog, vers);
      if (!useTCP) client.setTimeout(timeout);
      client.Call(proc, args, result);
      XDRStream out = new XDRStream();
      out.xdr_encode_int(id);
      result.xdr_encode(out);
      reply = out.get_data();
    } catch (Exception e) {
      type = "text/plain";
      reply = String.valueOf(e.getMessage()).getBytes("ISO-8859-1");
    } finally {
      if (client != null) client.close();
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, reply.length);
    OutputStream os = ex.getResponseBody();
    os.write(reply);
    os.close();
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
    System.out.println("RPC gateway: http://127.0.0.1:" + args[0] + "/cgi-bin/rpcgw");
  }
}
