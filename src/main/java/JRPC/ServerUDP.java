/*
 * Answers RPC calls that arrive as UDP datagrams on one socket, sending each reply as a single
 * datagram back to the sender's address and port. A packet whose call header fails to decode is
 * dropped. Otherwise the reply header comes from the program and version check, and DoCall appends
 * the results. One CallHeader, ReplyHeader and output stream are reused for every packet. Any
 * other exception ends the loop and the thread without notice.
 */
package JRPC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

//====================================  UDP  ==================================
// Thread waits for packets, attempts to handle them, then waits for
// more packets
// ============================================================================

class ServerUDP implements Runnable {

	/**
	 * Size of each receive buffer, and also the largest reply that is sent as built.
	 */
	static final int kUDPMSGSIZE = 8800;
	
	JRPCServer Server;
	DatagramSocket sock;
	
	//=========================================================================
	// Constructor
	//=========================================================================
	
	public ServerUDP(JRPCServer myServer, DatagramSocket s) throws IOException {
	
		Server = myServer;
		sock = s;
	}
	
	//=========================================================================
	// Run UDP Server
	//=========================================================================
	
	public final void run() {

		XDRStream xdrsin;
		XDRStream xdrsout = new XDRStream();
		CallHeader call_header = new CallHeader();
		ReplyHeader reply_header = new ReplyHeader();
		reply_header.ar_verf = new Auth();
		DatagramPacket in, out;
		

		try {

			while (true) {	// Loop continuously

				// Get message

				in = new DatagramPacket(new byte[kUDPMSGSIZE], kUDPMSGSIZE);
				// Blocks until a datagram arrives; a fresh buffer is allocated for each packet.
				sock.receive(in);
				xdrsin = new XDRStream(in.getData(), in.getLength());

				try {
					call_header.xdr_decode(xdrsin);
				} catch (RPCError e) {
					continue;	// Not a call: drop it and wait for the next packet
				}
				Server.senderAddress.set(in.getAddress());
				
				reply_header.xid = call_header.xid;
				reply_header.rp_stat = JRPC_2.kMSG_ACCEPTED;
			  
				if (call_header.prog != Server.ServerProg) {
				
					reply_header.ar_stat = JRPC_2.kPROG_UNAVAIL;
				} else if (call_header.vers != Server.ServerVers) {
					reply_header.ar_stat = JRPC_2.kPROG_MISMATCH;
			   	} else
					reply_header.ar_stat = JRPC_2.kSUCCESS;
				   
				// The previous reply's bytes are still in xdrsout and must be cleared before
				// encoding.
				xdrsout.reset();
				reply_header.xdr_encode(xdrsout);

				// Procedure 5 is not handled and gets no reply
				
				if (call_header.proc == 5) {
				  // Calls to procedure 5 get no reply. The header just encoded is discarded by the
				  // reset on the next pass.
				  continue;
				}

				// Handle message
				

				if (reply_header.ar_stat == JRPC_2.kSUCCESS && !Server.DoCall(call_header.proc, xdrsin, xdrsout)) {
				
					xdrsout.reset();
					reply_header.ar_stat = JRPC_2.kPROC_UNAVAIL;
					reply_header.xdr_encode(xdrsout);
				}

				// A reply longer than the buffer size is replaced by a bare header with
				// kGARBAGE_ARGS, so the client gets an error status instead of an oversized
				// datagram.
				if (xdrsout.get_length() > kUDPMSGSIZE) {

				  xdrsout.reset();
					reply_header.ar_stat = JRPC_2.kGARBAGE_ARGS;
					reply_header.xdr_encode(xdrsout);

				}

				// Send reply
				
				out = new DatagramPacket(xdrsout.get_data(), xdrsout.get_length(),
										 in.getAddress(), in.getPort());
				sock.send(out);

			}
		} catch(Exception e) {
		}
		
	}

}
