/*
 * RPC client over UDP that gets its port from the portmapper or from the caller. Each Call sends
 * one datagram holding the call header and arguments, then waits for a reply with the same xid.
 * The socket's receive timeout is the retry interval, read from a system property at class load.
 * Each time it expires the same datagram is resent, until Timeout, if positive, has passed since
 * the first send. Replies with other xids are discarded. Replies are read into an 8800-byte
 * buffer, so longer datagrams are cut off.
 */
package JRPC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class ClientUDP extends ClientGeneric {

  static final int kUDPMSGSIZE = 8800;
   /**
    * Starts from the generic client timeout, which has already been read from its own property,
    * because ClientGeneric is initialized before this class.
    */
   private static int retryTimeoutDefault = genericTimeout;

   static {
      String retryInMilliseconds = System.getProperty("JRPC_ClientUDP_RetryTimeout");
      if (retryInMilliseconds != null) {
         try {
            retryTimeoutDefault = Integer.parseInt(retryInMilliseconds);
         } catch (Exception e) {
            System.out.println("** JRPC_ClientUDP_RetryTimeout has non-numeric value ("
                               +retryInMilliseconds+")");
            System.out.println("** Using default value "+retryTimeoutDefault+" ms");
         }
      }
   }

   public ClientUDP(InetAddress host, int prog, int vers)
      throws RPCError, IOException
   {
      super(host,prog,vers);
      Pmap p = new Pmap(prog,vers,JRPC_2.kIPPROTO_UDP,0);
      ServerPort = p.getPort(host);
      if(ServerPort == 0) throw new RPCServerError("Server not available. ("+host+")");
      if(debug) System.out.println("JRPC: "+host.getHostName()+" UDP port obtained: "+ServerPort);
      finishConnection();
   }

   public ClientUDP(InetAddress host, int prog, int vers, int port)
      throws IOException
   {
      super(host,prog,vers);
      ServerPort = port;
      finishConnection();
   }

   private void finishConnection() throws IOException {
      socket = new DatagramSocket();
      // RetryTimeout is fixed here; setTimeout changes only the overall limit, not this interval.
      socket.setSoTimeout(RetryTimeout);
      xdrsout = new XDRStream();
      connected = true;
   }


   public void setTimeout(int millisecs) {
     Timeout = millisecs;
   }

   public void Call(int prog, int vers, int procedure, XDRType in, XDRType out)
      throws RPCError, IOException
   {
      CallHeader call_header = new CallHeader(rand.nextInt(), prog, vers, procedure);

      xdrsout.reset();
      call_header.xdr_encode(xdrsout);
      in.xdr_encode(xdrsout);

      DatagramPacket sendingPacket
                     = new DatagramPacket (
                       xdrsout.get_data(),  // data
                       xdrsout.get_length(),// length
                       ServerHost,          // destination host address
                       ServerPort);         // destination port        

      socket.send(sendingPacket);

      long start_time = System.currentTimeMillis();
      long act_time;

      ReplyHeader reply_header = new ReplyHeader();
      DatagramPacket receivingPacket = new DatagramPacket(
            new byte[kUDPMSGSIZE],
            kUDPMSGSIZE);
      XDRStream xin=null;

      while (true) {
         // Resets each time a reply with the wrong xid sends control back to the outer loop; it is
         // used only in debug output.
         int retry = 0;
         try {
            while (true) {
               try {
                  socket.receive(receivingPacket);
                  break;
                } catch (SocketTimeoutException timeout) {
                  act_time = System.currentTimeMillis();
                  // A Timeout of zero or less never expires, so the datagram is resent
                  // indefinitely; elapsed time counts from the first send, not from the latest
                  // resend.
                  if ((Timeout > 0) && (act_time-start_time > Timeout)) {
                    if (debug)
                      System.out.println("+++++++++++ ClientUDP exceeded timeout (" +Timeout+" ms), retried "+retry);
                    throw new RPCTimeoutError("RPC Timeout.");
                  }
                  if (debug)
                    System.out.println("============ ClientUDP retrying datagram "+(++retry));
                  socket.send(sendingPacket);
               }
            }
         } catch (IOException ioe) {
            throw new RPCError("I/O Error. "+ioe.getMessage());
         }
//
// see if we have xid which corresponds to the one we are waiting for
//
         xin = new XDRStream(receivingPacket.getData(),receivingPacket.getLength());
         reply_header.xdr_decode(xin);
         if (reply_header.xid == call_header.xid)
            break;
         else // otherwise just ignore it
            xin.reset();
      }

      String reason;
      reason = reply_header.rejectedReply();
      // Unlike the TCP client, these errors leave the socket open.
      if(reason != null) throw new RPCError(reason);
      reason = reply_header.acceptedWithErrorReply();
      if(reason != null) throw new RPCError(reason);

      out.xdr_decode(xin);
   }


   public void close() {
      if (connected) {
         try { socket.close(); } catch (Exception e) { }
         connected = false;
      }
   }




   DatagramSocket socket;
   int RetryTimeout  = retryTimeoutDefault;
   XDRStream xdrsout;

}
