/*
 * Serves as both the XDR portmapper mapping record (program, version, protocol, port) and a client
 * of a portmapper. set, unset and getPort each open their own ClientUDP to PMAPPORT on the given
 * host and send this record as the argument. Each closes that client in a finally block. Call
 * timeouts come from JRPC_ConnectionTimeout, which is read once when the class loads.
 */
package JRPC;

import java.io.IOException;
import java.net.InetAddress;

public class Pmap implements XDRType {

	public static final int PMAPPORT = 111;
	public static final int PMAPPROG = 100000;
	public static final int PMAPVERS = 2;
	public static final int PMAPVERS_PROTO = 2;
	public static final int PMAPVERS_ORIG = 1;
	
	public static final int PMAPPROC_NULL =  0;      
	public static final int PMAPPROC_SET =   1;     
	public static final int PMAPPROC_UNSET = 2;     
	public static final int PMAPPROC_GETPORT = 3;    
	public static final int PMAPPROC_DUMP =     4;  
	public static final int PMAPPROC_CALLIT =   5;   
	/**
	 * The declaration order prog, vers, prot, port is also the order on the wire.
	 */
	int prog;
	int vers;
	int prot;
	int port;
	
	static boolean debug = false;
	/**
	 * The value is in milliseconds. A non-numeric property is reported and the 2000 default is
	 * kept.
	 */
	static int PMAP_TIMEOUT = 2000;
    
	static { 
		debug = (System.getProperty("JRPC_debug") != null);
		String portMapperTimeout = System.getProperty("JRPC_ConnectionTimeout");
		if (portMapperTimeout != null) {
			try {
				PMAP_TIMEOUT = Integer.parseInt(portMapperTimeout);
			}
			catch(Exception e) {
				System.out.println("** JRPC_ConnectionTimeout has non-numeric value ("+portMapperTimeout+")");
				System.out.println("** Using default value "+PMAP_TIMEOUT+" ms");
			}
		}
	}
	
	public Pmap() { }
	
	
	public Pmap(int progp, int versp, int protp, int portp) {
		prog = progp;
		vers = versp;
		prot = protp;
		port = portp;
	}
	
	/**
	 * Must write fields in exactly the order xdr_decode reads them, or the peer misreads every
	 * field after the first mismatch.
	 */
	public void xdr_encode(XDRStream xdrs)
	{
	  xdrs.xdr_encode_int(prog);
	  xdrs.xdr_encode_int(vers);
	  xdrs.xdr_encode_int(prot);
	  xdrs.xdr_encode_int(port);
	}
	public void xdr_decode(XDRStream xdrs) throws RPCError
	{
	  prog = xdrs.xdr_decode_int();  
	  vers = xdrs.xdr_decode_int();
	  prot = xdrs.xdr_decode_int();
	  port = xdrs.xdr_decode_int();
	}
	
	// Call the remote portmapper.
	//  prog, vers, prot and port are from this, sent to
	//   host and PMAPPORT
	public boolean set(InetAddress host) {
		ClientUDP cl = null;
		XDRboolean ret = new XDRboolean();
		try {
			cl = new ClientUDP(host, PMAPPROG, PMAPVERS, PMAPPORT);
			cl.setTimeout(PMAP_TIMEOUT);
			// The reply is decoded into ret. If the call throws, ret.value is forced to false
			// below.
			cl.Call(PMAPPROG, PMAPVERS, PMAPPROC_SET, this, ret);
		}
		catch(IOException e) {
			ret.value = false;
			if(debug) e.printStackTrace();
		}
		catch(RPCError e) {
			ret.value = false;
			if (debug) e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the UDP socket is released even after a
			// timeout.
			if(cl != null) cl.close();
		}
		// A failure to reach the portmapper and a refusal both come back as false; callers cannot
		// tell them apart.
		return ret.value;
	}
	
	// Tell remote portmapper that we are leaving
	//  prog and vers are from this
	public boolean unset(InetAddress host)
	 {
	  ClientUDP cl = null;
	  XDRboolean ret = new XDRboolean();
	   try {
	       cl = new ClientUDP(host, PMAPPROG, PMAPVERS, PMAPPORT);
	       cl.setTimeout(PMAP_TIMEOUT);
	       // Portmapper's UNSET handler ignores prot here and clears both the TCP and the UDP
	       // entries for this prog and vers.
	       cl.Call(PMAPPROG, PMAPVERS, PMAPPROC_UNSET, this, ret);
	   }
	   catch(IOException e) {
		   ret.value = false;
		   if(debug) e.printStackTrace();
	   }
	   catch(RPCError e) {
		   ret.value = false;
		   if (debug) e.printStackTrace();
	   }  finally {
			if(cl != null) cl.close();
		}
	   return ret.value;
	}

	
	public int getPort(InetAddress host)
	{
	  // Stays 0 on any exception. Portmapper's GETPORT also answers 0 when it has no entry, so a 0
	  // result means either "not registered" or "not reachable".
	  int aPort = 0;
	  ClientUDP cl = null;
	  XDRint ret = new XDRint();
	   try {
	       cl = new ClientUDP(host, PMAPPROG, PMAPVERS, PMAPPORT);
	       cl.setTimeout(PMAP_TIMEOUT);
	       cl.Call(PMAPPROG, PMAPVERS, PMAPPROC_GETPORT, this, ret);
	       aPort =  ret.value;
	       if (debug) System.out.println(String.format("Pmap: Program 0x%x (%d) registered on port %d at host %s",
	    		   prog, prog, aPort, host.getHostName() ));
	    	   
	   }  
	   catch(IOException e) {
	       if(debug) System.out.println("Pmap: " + e.getMessage() + " Host: " +host.getHostName());
	   }
	   catch(RPCError e) {
	       if(debug) System.out.println("Pmap: " + e.getMessage() + " Host: " +host.getHostName());
	   } finally {
			if(cl != null) cl.close();
		}
	   return aPort;
	}
}
