package JRPC;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class Portmapper extends JRPCServer {

	static final boolean debug = false;
	static final int p_max_index = 400;

	Pmap[] portlist = new Pmap[p_max_index];
	int p_index = 0;

    public static void main(String[] args) 
	{
	try { new Portmapper();
	}
	catch(RPCError e) {System.out.println(e.getMessage());}
	}

    
      public Portmapper() throws RPCError{
    	  
      super(Pmap.PMAPPROG,Pmap.PMAPVERS, false);


	 // Above, we passed false so that the constructor does not start another Portmapper.
	 // Test whether something is already listening on the portmapper port by connecting to it.
		try {
			Socket sock = new Socket(InetAddress.getLocalHost(), Pmap.PMAPPORT);
			sock.close();
		}
		catch (IOException e) { // port is free, good
			 StartUDP(Pmap.PMAPPORT);
			 StartTCP(Pmap.PMAPPORT);
			return;
		}

		throw new RPCError("Other Portmapper is running, terminating");
	}

	
	// Returns the entry for prog and prot with the given vers, or else
	// the last entry for prog and prot with another version
	Pmap GetPort(int prog, int prot, int vers) {
		Pmap p = null;
		for (int i = 0; i < p_index; i++) {
			if ((portlist[i].prog == prog) && (portlist[i].prot == prot)) {
				if (portlist[i].vers == vers) {
					return portlist[i];
				} else {
					p = portlist[i];
				}
			}
		}
		return p;
	}

	// Define function for each call
	 public synchronized boolean DoCall(int proc,XDRStream in,XDRStream out)
		{
		try {
		Pmap p = new Pmap();
		boolean ret;
		Pmap rp;
	 	
		switch(proc)
		  {
		  case Pmap.PMAPPROC_NULL :      /* 0 */
			return true; // success
		
		  case Pmap.PMAPPROC_SET :       /* 1 */
		  	p.xdr_decode(in);
		  	ret = false;
			rp = GetPort(p.prog,p.prot,p.vers);
			if(rp == null || rp.vers != p.vers) {
				  for(int i=0; i<p_index;i++)
				      if (portlist[i].prog == -1) {
				        portlist[i] = p;
				        ret = true;
				        break;
				      }
				 if(!ret) if(p_index < p_max_index) {
				    portlist[p_index++] = p;
				    ret = true;
					 }
			} else {
			    rp.port = p.port;
			    ret = true;
			}
			out.xdr_encode_boolean(ret);
			return true;

		case Pmap.PMAPPROC_UNSET :     /* 2 */
			  p.xdr_decode(in);
			  ret = false;
			  rp = GetPort(p.prog,JRPC_2.kIPPROTO_TCP,p.vers);
			  if(rp != null && rp.vers == p.vers) {rp.prog = -1; ret = true;}
			  rp = GetPort(p.prog,JRPC_2.kIPPROTO_UDP,p.vers);
			  if(rp != null && rp.vers == p.vers) {rp.prog = -1; ret = true;}
			  out.xdr_encode_boolean(ret);
			  return true;

			case Pmap.PMAPPROC_GETPORT :   /* 3 */   
			  p.xdr_decode(in);
			  rp = GetPort(p.prog,p.prot,p.vers);
			  if (rp == null) {out.xdr_encode_int(0); return true;}
			  out.xdr_encode_int(rp.port);
			  return true;
			  
			case Pmap.PMAPPROC_DUMP :      /* 4 */
				for(int i=0; i<p_index;i++)
				      if (portlist[i].prog != -1) {
				    	out.xdr_encode_boolean(true); 
				        portlist[i].xdr_encode(out);
				      }
				out.xdr_encode_boolean(false); 
				return true;
			
			case Pmap.PMAPPROC_CALLIT :    /* 5 */
			  return false;

			default :
			  return false;
		  }
		}
		catch(RPCError e) {return false;}
	}
}
