/*
 * RPC client over a TCP socket that uses record marking. Each call is sent as one fragment behind
 * a 4-byte length whose top bit marks the last fragment, and replies that arrive in several
 * fragments are joined before decoding. The port comes from the argument or from the portmapper.
 * In any mode other than NORMAL, each accepted reply is stored in the shared IoUtilities cache
 * under a key built from the procedure and arguments. In REPLAYING mode no socket is opened and
 * Call decodes the cached entry instead. Any RPCError closes the connection before it propagates.
 */
package JRPC;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class ClientTCP extends ClientGeneric {

  static final int kLAST_FRAGMENT = 0x80000000;

  public ClientTCP(InetAddress host, int prog, int vers)
              throws RPCError, IOException {
    super(host,prog,vers);
    finishConnection(host, prog, vers, Timeout, -1);
  }
  public ClientTCP(int timeout, InetAddress host, int prog, int vers)
              throws RPCError, IOException {
    super(host,prog,vers,timeout);
    finishConnection(host, prog, vers, timeout, -1);
  }

  public ClientTCP(InetAddress host, int prog, int vers, int portNumber)
              throws RPCError, IOException {
    super(host,prog,vers);
    finishConnection(host, prog, vers, Timeout, portNumber);
  }
  public ClientTCP(int timeout, InetAddress host, int prog, int vers, int portNumber)
              throws RPCError, IOException {
    super(host,prog,vers,timeout);
    finishConnection(host, prog, vers, timeout, portNumber);
  }

  private void finishConnection(InetAddress host, int prog, int vers,
                                int timeout, int port) throws RPCError, IOException {
    // In replay mode nothing is opened and connected stays false; the inherited Call allows that
    // only while REPLAYING.
    if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {
      if (port >= 0) {
        ServerPort = port;
      } else {
        Pmap p = new Pmap(prog,vers,JRPC_2.kIPPROTO_TCP,0);
        ServerPort = p.getPort(host);
        if(ServerPort == 0) throw new RPCServerError("Server not available. ("+host+")");
        if(debug) System.out.println("JRPC: "+host.getHostName()+" TCP port obtained: "+ServerPort +
                                     String.format(" for program 0x%x", prog));
      }
      sock = new Socket(host, ServerPort);
      outp = sock.getOutputStream();
      inp = new BufferedInputStream(sock.getInputStream());
      xdrsin = new XDRInputStream(inp);
      xdrlongin = new XDRStream();
      xdrsout = new XDRStream();
      connected = true;
      xdrsin.setTimeout(timeout < 0 ? genericTimeout : timeout);
    }  }

  /**
   * In replay mode xdrsin is null, so only the stored value changes.
   */
  public void setTimeout(int millisecs) {
    Timeout = millisecs;
    if (xdrsin != null)
      xdrsin.setTimeout(millisecs);
  }

  public void close() {
    if (connected) {
      try {
        if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {
          sock.close();
        }
      } catch (IOException e) { }
      connected = false;
    }
  }

  public void Call(int prog, int vers, int procedure, XDRType in, XDRType out)
           throws RPCError, IOException
 {
 byte[] buffer = null;
 boolean xdrStream = false;
 try {
  if (JRPC_2.mode == JRPC_2.Modes.REPLAYING) {
    DataStream dataStream = (DataStream)IoUtilities.get(ioUtilities.makeKey(procedure, in));
    // On a cache miss the call returns without touching out.
    if (dataStream != null) {
      if (dataStream.xdrStream) {
          XDRStream xin = new XDRStream();
          xin.setAll(dataStream.buffer, dataStream.alloc_size, dataStream.in, dataStream.out);
          out.xdr_decode(xin);
      }
      else {
        XDRInputStream xdrinputStream = new XDRInputStream(null);
        xdrinputStream.setInputStream(dataStream.buffer, dataStream.alloc_size);
        ReplyHeader reply_header = new ReplyHeader();
        reply_header.xdr_decode(xdrinputStream);
        out.xdr_decode(xdrinputStream);
      }
    }
  }
  else {
    CallHeader call_header = new CallHeader(rand.nextInt(), prog, vers, procedure);

    xdrsout.reset();
    call_header.xdr_encode(xdrsout);
    in.xdr_encode(xdrsout);

    // A negative length cannot be expressed in the 31-bit length field.
    int length = xdrsout.get_length();
    if (length < 0) {
      close();
      throw new RPCError("TCP fragmentation error.");
    }
    // Sets the last-fragment bit. For example, a 120-byte message gives the header 0x80000078,
    // which is written big-endian below.
    length |= kLAST_FRAGMENT;

    // should implement fragmentation when enabled ?!
    byte[] header = new byte[4];
    // beware -- converting ints and bytes in Java (Integer.toBinaryString() should help)
    header[0] = (byte)((length >> 24) & 0xff);
    header[1] = (byte)((length >> 16) & 0xff);
    header[2] = (byte)((length >> 8) & 0xff);
    header[3] = (byte)((length)       & 0xff);
    outp.write(header);

    xdrsin.reset();
    outp.write(xdrsout.get_data());

    ReplyHeader reply_header = new ReplyHeader();

    int l = xdrsin.xdr_decode_int();
    XDRStream xin;
    // Fragments without the top bit are appended to xdrlongin until one arrives with the bit set;
    // its masked length gives the final piece.
    if ((l&kLAST_FRAGMENT) == 0) {
      xdrlongin.reset();
      while ((l & kLAST_FRAGMENT) == 0) {
        xdrlongin.put_bytes(xdrsin.get_bytes(l), l);
        l = xdrsin.xdr_decode_int();
      }
      l &= 0x7fffffff;
      xdrlongin.put_bytes(xdrsin.get_bytes(l), l);

      xin = xdrlongin;
      xdrStream = true;
    }
    else {
      if (JRPC_2.mode != JRPC_2.Modes.NORMAL) {
        // Marks the stream, copies the reply bytes for caching, then rewinds so the same bytes are
        // still decoded from xdrsin.
        inp.mark(l & 0x7fffffff);
        buffer = xdrsin.get_bytes(l & 0x7fffffff);
        inp.reset();
        xin = xdrsin;
      }
      else {
        xin = xdrsin;
      }
    }


    reply_header.xdr_decode(xin);

    // A reply with a different xid means the stream is out of step, so the connection is closed
    // rather than reused.
    if (reply_header.xid != call_header.xid) {
      xin.reset();
      close();
      throw new RPCDecodeError("Reply corrupted.");
    }

    String reason;
    reason = reply_header.rejectedReply();
    if (reason != null) {
      close();
      throw new RPCError(reason);
    }

    reason = reply_header.acceptedWithErrorReply();
    if (reason != null) {
      close();
      throw new RPCError(reason);
    }

    // Only replies that were neither rejected nor errors reach this point. Multi-fragment entries
    // keep XDRStream positions already past the reply header, so replay decodes out directly.
    // Single-fragment entries keep raw bytes that include the header, which replay decodes first.
    if (JRPC_2.mode != JRPC_2.Modes.NORMAL) {
      DataStream aDataStream;
      if (xdrStream)
        aDataStream = new DataStream(xin.getBuffer(),xin.getAlloc_size(),xin.getIn(),xin.getOut(),xdrStream);
      else
        aDataStream = new DataStream(buffer,buffer.length,xdrStream);

      ioUtilities.put(ioUtilities.makeKey(procedure, in), aDataStream);
    }

    out.xdr_decode(xin);
  }
 }
 catch (RPCError e) { close(); throw e; }
  }

  Socket sock;
  OutputStream outp;
  XDRStream xdrsout;
  InputStream inp;
  XDRInputStream xdrsin;
  XDRStream xdrlongin;  // used for replies split into several fragments
  private static IoUtilities ioUtilities = IoUtilities.getInstance();
}
