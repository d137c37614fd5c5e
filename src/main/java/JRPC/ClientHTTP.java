/*
 * RPC client that tunnels calls through an HTTP gateway. Each Call serializes an id, the target
 * RPC host, program, version, procedure, the transport flag, the timeout and the arguments into
 * XDR, URL-encodes those bytes into a POST body, and decodes the binary response. The reply must
 * be application/octet-stream and must start with the same random id; a text/ content type carries
 * an error message from the gateway. No socket is held, so close only clears the connected flag.
 */
package JRPC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.BitSet;

public class ClientHTTP extends ClientGeneric {
  public ClientHTTP(String host, String gateway, String rpchost,
                    int prog, int vers, boolean stream)
              throws RPCError, IOException {
    super(null,prog,vers);
    RPCHost = rpchost;
    try {
      URL context = new URL("http",host,"/cgi-bin/rpcgw");
      url = new URL(context,gateway);
    } catch (MalformedURLException mue) {
      throw new RPCError("Invalid Gateway-URL");
    }
    xdrsout = new XDRStream();
    useTCP = stream;
    connected = true;
  }

  public void setTimeout(int millisecs) {
    Timeout = millisecs;
  }

  public void close() {
    connected = false;
  }

  public void Call(int prog, int vers, int procedure, XDRType in, XDRType out)
           throws RPCError, IOException
  { int id = rand.nextInt();
    xdrsout.reset();
    xdrsout.xdr_encode_int(id);
    xdrsout.xdr_encode_string(RPCHost);
    xdrsout.xdr_encode_int(prog);
    xdrsout.xdr_encode_int(vers);
    xdrsout.xdr_encode_int(procedure);
    xdrsout.xdr_encode_boolean(useTCP);
    xdrsout.xdr_encode_int(Timeout);
    in.xdr_encode(xdrsout);

    URLConnection uc = url.openConnection();
    uc.setDoOutput(true);   
    uc.setDoInput(true);
    uc.setAllowUserInteraction(false);
    uc.setUseCaches(false);

    OutputStream outs = uc.getOutputStream();
    byte[] b = xdrsout.get_data();
    for(int i=0;i<b.length;++i) {
      // Bytes other than letters, digits, underscore and space are written as %XY. For example,
      // byte 0x2F becomes %2f, because forDigit gives lowercase hex digits.
      int c = b[i] & 0xff;
      if (dontNeedEncoding.get(c)) {
        if (c == ' ')
          c = '+';
        outs.write(c);
      } else {
        outs.write('%');
        outs.write(Character.forDigit(c>>4, 16));
        outs.write(Character.forDigit(c&15, 16));
      }
    }
    outs.close();

// next invocation blocks until the response is obtained
    while (uc.getInputStream().available() == 0);
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    IoUtilities.copyStream(uc.getInputStream(), reply);
    b = reply.toByteArray();
    XDRStream xdrsin = new XDRStream(b,b.length);
    
    String ret_type = uc.getHeaderField("Content-Type");

    if (ret_type == null)
      throw new RPCDecodeError("Call failed.");
    // A text reply is taken to be an error message from the gateway and is shown whole.
    if (ret_type.startsWith("text/"))
      throw new RPCError("Call failed: "+new String(b));
    if (!ret_type.equals("application/octet-stream"))
      throw new RPCDecodeError("Call failed.");

    if (xdrsin.xdr_decode_int() == id)
      out.xdr_decode(xdrsin);
    else
      throw new RPCDecodeError("Invalid reply message.");
  }

  URL url;
  String RPCHost;
  XDRStream xdrsout;
  boolean useTCP;

  // Characters sent unencoded in the request body (space becomes '+').
  static BitSet dontNeedEncoding = new BitSet(256);
  static {
    for (int i = 'a'; i <= 'z'; i++) {
	dontNeedEncoding.set(i);
    }
    for (int i = 'A'; i <= 'Z'; i++) {
	dontNeedEncoding.set(i);
    }
    for (int i = '0'; i <= '9'; i++) {
	dontNeedEncoding.set(i);
    }
    dontNeedEncoding.set('_');
    dontNeedEncoding.set(' '); // space becomes +
  }
}
