/*
 * Base class for RPC clients that stores the target host, program, version and timeout. At class
 * load it reads system properties to turn on debug output and to override the default 30-second
 * timeout. Subclasses supply the transport-specific Call, setTimeout and close. The three-argument
 * Call here adds the stored program and version, and it refuses to run until a subclass marks the
 * client connected, except in replay mode.
 */
package JRPC;

import java.net.InetAddress;
import java.util.Random;

public abstract class ClientGeneric {

  static final int kTIMEOUT = 30000;  // In milliseconds

  /**
   * Shared by every client to draw call and transaction ids.
   */
  static Random rand = new Random();
  static int genericTimeout = kTIMEOUT;
  static boolean debug = false;

  static {
    // Debug output is on whenever the property exists, whatever its value.
    debug = (System.getProperty("JRPC_debug") != null);

    String aTimeout = System.getProperty("JRPC_ClientGenericTimeout");
    if (aTimeout != null) {
      try {
        genericTimeout = Integer.parseInt(aTimeout);
      } catch (Exception e) {
        System.out.println("** JRPC_ClientGenericTimeout has non-numeric value (" + aTimeout + ")");
        System.out.println("** Using default value " + genericTimeout + " ms");
       }
    }
  }

  public ClientGeneric(InetAddress host, int prog, int vers, int timeout) {
    ServerHost = host;
    ServerProg = prog;
    ServerVers = vers;
    // A negative timeout selects the shared default; zero is kept as given and means block
    // indefinitely.
    Timeout = (timeout < 0 ? genericTimeout : timeout);
    connected = false;
  }

  public ClientGeneric(InetAddress host, int prog, int vers) {
    this(host, prog, vers, genericTimeout);
  }

  public void Call(int procedure, XDRType in, XDRType out)
             throws RPCError, java.io.IOException {
    if (JRPC_2.mode != JRPC_2.Modes.REPLAYING && !connected) {
      throw new RPCError("Uninitialized Client");
    }
    Call(ServerProg, ServerVers, procedure, in, out);
  }

  public abstract void Call(int prog, int vers, int procedure, 
                            XDRType in, XDRType out)
             throws RPCError, java.io.IOException;


  public abstract void setTimeout(int millisecs);
  public abstract void close();

  InetAddress ServerHost;
  int ServerPort;
  int ServerProg;
  int ServerVers;

  boolean connected;

  int Timeout;  // Timeout in milliseconds. 0 means block indefinitely.

}
