/*
 * Serves one connected TCP client. It reads record-marked RPC calls from the socket and joins
 * fragments into one record. It checks program and version against the server, dispatches the
 * procedure and writes back a reply framed as one last fragment behind a 4-byte marker. One
 * CallHeader, ReplyHeader and output stream are reused for every call, so the output must be reset
 * after each reply is written. When the mode is not NORMAL, each call's raw bytes and procedure
 * number are handed to the shared IoUtilities instance. In REPLAYING mode no socket is touched:
 * the loop is skipped and two event-generating runs are started through IoUtilities instead.
 */
package JRPC;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

//====================================  TCP  ==================================
// One instance of this task exists for each connected client
// Client is handled within a loop until client disconnects
//=============================================================================

class ServerTCP implements Runnable {

    /**
     * High bit of the record-marking word: when set, this fragment ends the record, and the low 31
     * bits always hold the fragment length.
     */
    static final int kLAST_FRAGMENT = 0x80000000;

    JRPCServer Server;
    Socket sock;

    private static IoUtilities ioUtilities = IoUtilities.getInstance();

    //=========================================================================
    // Constructor
    //=========================================================================

    public ServerTCP(JRPCServer myServer, Socket s) {

        this.Server          = myServer;

        // In REPLAYING mode the socket is never stored and sock stays null, so run and its catch
        // block test the mode before using it.
        if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {
            this.sock = s;
        }
    }

    //=========================================================================
    // Run TCP Server
    //=========================================================================

    public final void run() {

        try {

            byte[]            buffer    = null;
            XDRStream         xdrlongin  = null;
            XDRInputStream    xdrsin    = null;
            CallHeader        call_header;
            ReplyHeader       reply_header;
            XDRStream         xdrsout;

            OutputStream outp;
            BufferedInputStream inp;

            int length;

            boolean xdrStream = false;

            if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {

                // The client address is published to the server before any call on this connection
                // is dispatched.
                Server.senderAddress.set(sock.getInetAddress());
                outp  = sock.getOutputStream();
                inp   = new BufferedInputStream(sock.getInputStream());
                xdrsin   = new XDRInputStream (inp);
                xdrlongin= new XDRStream();

                call_header  = new CallHeader ();
                reply_header = new ReplyHeader();
                // The verifier must exist up front because xdr_encode writes ar_verf for every
                // accepted reply.
                reply_header.ar_verf = new Auth();

                xdrsout = new XDRStream();

                // Loop while client remains connected

                while (true) {

                    int fragment = xdrsin.xdr_decode_int();
                    XDRStream xin; // stream the call is decoded from

                    // Get RPC call packet

                    if ((fragment & kLAST_FRAGMENT) == 0) {	// If not last fragment, gather all fragments
                    
                        // xdrlongin is reset so bytes from an earlier record are not prepended.
                        // For example, markers 0x00000010 then 0x80000008 gather 16 and then 8
                        // bytes, 24 in total.
                        xdrlongin.reset();

                        while ((fragment & kLAST_FRAGMENT) == 0) {
                        
                            // A non-last fragment has its high bit clear, so the marker itself is
                            // the byte count.
                            xdrlongin.put_bytes(xdrsin.get_bytes(fragment), fragment);
                            fragment = xdrsin.xdr_decode_int();
                        }
                    
                        // The final fragment's length is the marker with the flag bit masked off.
                        xdrlongin.put_bytes(xdrsin.get_bytes(fragment & ~kLAST_FRAGMENT), fragment & ~kLAST_FRAGMENT);
                        xin    = xdrlongin;
                        // Records which source the call came from, which decides the DataStream
                        // constructor used for recording below.
                        xdrStream = true;

                    } else {                   // Single last fragment

                        xdrStream = false;

                        if (JRPC_2.mode != JRPC_2.Modes.NORMAL) {

                            // Copy the whole fragment for recording, then rewind the input
                            inp.mark(fragment & ~kLAST_FRAGMENT);
                            // The bytes are copied for recording, then inp.reset rewinds to the
                            // mark so the header decode and DoCall still read them from xdrsin.
                            // The mark limit equals the fragment length, so this rewind works.
                            buffer = xdrsin.get_bytes(fragment & ~kLAST_FRAGMENT);

                            inp.reset();

                        }
                        xin = xdrsin;
                    }

                    // A decode failure throws out of the loop, which ends the connection and
                    // closes the socket.
                    call_header.xdr_decode(xin);

                    reply_header.xid = call_header.xid;
                    reply_header.rp_stat = JRPC_2.kMSG_ACCEPTED;

                    if (call_header.prog != Server.ServerProg) {

                        reply_header.ar_stat = JRPC_2.kPROG_UNAVAIL;
                    } else if (call_header.vers != Server.ServerVers) {
                        reply_header.ar_stat = JRPC_2.kPROG_MISMATCH;
                    } else {
                        reply_header.ar_stat = JRPC_2.kSUCCESS;
                    }

                    // The header is encoded first, and DoCall appends its results after it in
                    // xdrsout.
                    reply_header.xdr_encode(xdrsout);

                    // Recording happens after the header is built but before the procedure runs,
                    // and also for calls that fail the program or version check.
                    if (JRPC_2.mode != JRPC_2.Modes.NORMAL) {
                        DataStream aDataStream;

                        if (xdrStream) {
                            aDataStream = new DataStream(xin.getBuffer(),xin.getAlloc_size(),xin.getIn(),xin.getOut(), call_header.proc,xdrStream);
                        } else {
                           aDataStream =  new DataStream (buffer,buffer.length,call_header.proc,xdrStream);
                        }
                        ServerTCP.ioUtilities.put(aDataStream);
                    }



                    if (reply_header.ar_stat != JRPC_2.kSUCCESS) {

                        // Drains the argument bytes still waiting on the socket so the next read
                        // starts at a record marker.
                        xdrsin.reset();   // the arguments are not read

                    } else if (!Server.DoCall(call_header.proc, xin, xdrsout)) {

                        // The reply already begun in xdrsout is discarded and replaced by a bare
                        // header carrying kPROC_UNAVAIL.
                        xdrsin.reset();
                        xdrsout.reset();

                        reply_header.ar_stat = JRPC_2.kPROC_UNAVAIL;
                        reply_header.xdr_encode(xdrsout);
                    }

                    // Return RPC reply packet to client

                    length = xdrsout.get_length();

                    // A negative length is rejected, and the throw ends this connection.
                    if (length < 0) {
                        throw new RPCError ("TCP fragmentation error.");
                    }

                    // A 28-byte reply, for example, gets the marker 0x8000001C.
                    length |= kLAST_FRAGMENT;



                    byte[] header = new byte[4];

                    // The marker is written most significant byte first, as XDR integers are.
                    header[0] = (byte)((length >> 24) & 0xff);
                    header[1] = (byte)((length >> 16) & 0xff);
                    header[2] = (byte)((length >>  8) & 0xff);
                    header[3] = (byte)( (length      ) & 0xff);

                    outp.write(header);
                    outp.write(xdrsout.get_data());

                    // Clears the sent reply so the next call starts with an empty output stream.
                    xdrsout.reset();

                }
            }




            // Only reached in REPLAYING mode, since the loop above leaves only through an
            // exception.
            IoUtilities.setServer(this.Server);
            ServerTCP.ioUtilities.generateEvents(300, 0, 15, "Events Thread 1");

            ServerTCP.ioUtilities.generateEvents(1000, 0, 20, "Events Thread 2");

        } catch(Exception e) {

            // Errors while closing are ignored, and the task simply ends.
            try { if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {
                sock.close(); }} catch (IOException e2) {}

        }

    }

}
