/*
 * Wraps one ClientGeneric transport and forwards calls, closing and timeouts to it. The
 * constructors choose TCP when stream is true and UDP otherwise; the held client can be swapped
 * later through SetClient.
 */
package JRPC;

import java.io.IOException;
import java.net.InetAddress;

public class JRPCClient
{
  ClientGeneric client;
  /**
   * Sentinel for no explicit port: UDP then uses the constructor without a port, while TCP
   * receives the -1 unchanged.
   */
  private final static int MAP_PORT = -1;
  /**
   * Sentinel for no timeout: a negative value skips setTimeout for UDP, while TCP receives it
   * unchanged.
   */
  private final static int DEFAULT_TIMEOUT = -1;

  public JRPCClient(InetAddress host, int prog, int vers, boolean stream)
      throws RPCError
  {
    this(host, prog, vers, MAP_PORT, stream, DEFAULT_TIMEOUT);
  }

  public JRPCClient(InetAddress host, int prog, int vers, boolean stream,
                    int timeout)
      throws RPCError
  {
    this(host, prog, vers, MAP_PORT, stream, timeout);
  }

  public JRPCClient(InetAddress host, int prog, int vers, int port,
                    boolean stream)
      throws RPCError
  {
    this(host, prog, vers, port, stream, DEFAULT_TIMEOUT);
  }

  public JRPCClient(InetAddress host, int prog, int vers, int port,
                    boolean stream, int timeout)
      throws RPCError
  {
    try
    {
      if (stream)
        client = new ClientTCP(timeout, host, prog, vers, port);
      else
      {
        client = (port < 0 ? new ClientUDP(host, prog, vers)
                           : new ClientUDP(host, prog, vers, port));
        if (timeout >= 0)
          client.setTimeout(timeout);
      }
    }
    catch (IOException e_ignore)
    {
      // Close only a client assigned before the IOException, then report the failure as RPCError.
      if (client != null)
        client.close();
      throw new RPCError("Connect failed.");
    }
  }

  /**
   * Just assign the given client.
   */
  public JRPCClient(ClientGeneric protocol)
  {
    client = protocol;
  }

  public void Call(int proc, XDRType in, XDRType out)
      throws RPCError, java.io.IOException
  {
    // Without a client, Call fails with RPCError instead of a NullPointerException.
    if (client != null)
      client.Call(proc, in, out);
    else
      throw new RPCError("No protocol client.");
  }

  /**
  * Allows resetting the client.
  *
  */
 public void SetClient(ClientGeneric protocol)
 {
   client = protocol;
 }

  public ClientGeneric GetClient()
  {
    return client;
  }

  public void CloseClient()
  {
    if (client != null)
      client.close();
  }

  public void SetTimeout(int ms)
  {
    // With no client held, the timeout is silently dropped.
    if (client != null)
      client.setTimeout(ms);
  }
}
