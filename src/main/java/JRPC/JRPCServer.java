package JRPC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class JRPCServer implements Runnable{

	DatagramSocket	 dsock;
	ServerSocket	 ssock;  
	    OutputStream    outp;
	       XDRStream    xdrsout;
	     InputStream    inp;
	   XDRInputStream   xdrsin;
	    
	 InetAddress      ServerHost;
    int              ServerPort;
    int              ServerProg;  
    int              ServerVers; 
    
    Socket           theSocket = null;
    // Address of the client whose call the current thread handles
    ThreadLocal<InetAddress> senderAddress = new ThreadLocal<InetAddress>();
    static boolean   debug = false;
    static int		 threadPoolSize = 50; // default limit
    
    // Class constructor, the call with JRPC_2.REPLAYING flag does not create the servers ports, just start listener. 
    public JRPCServer(int prog, int vers, boolean activateServices){    
       if(JRPC_2.mode == JRPC_2.Modes.REPLAYING) {
    	      Thread t = new Thread(this);
    	      t.start();
    	  }
    	  else{
    		 
       	  ServerProg = prog; 
       	  ServerVers = vers;
       	  
           if(activateServices) {
       	 
           try {new Portmapper();}
           catch(RPCError e) {
                   if (debug) System.out.println(e.getMessage());  
                   }
           }
      }
    }
   
  
static { 
		debug = (System.getProperty("JRPC_debug") != null);
		
		String tps = System.getProperty("JRPC_ServerThreadPoolSize");
		if (tps != null) {
			try {
				threadPoolSize = Integer.parseInt(tps);
			}
			catch(Exception e) {
				System.out.println("** JRPC_ServerThreadPoolSize has non-numeric value ("+tps+")");
				System.out.println("** Using default value "+threadPoolSize+" ms");  
			}
		}
	}




 
 /**
  * registers an XDR RPC server with our portmapper 
  *
  */
 public boolean RegisterServer(int port, boolean stream) {
     
     boolean returnValue = false;
     if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {  // get out fast if we're replaying
         if(debug) System.out.println(String.format("JRPC: RegisteringServer for program ID (%d|%x(vers %d)), port: %d",
                                   ServerProg,ServerProg,ServerVers,port ));
    
     Pmap p = new Pmap(ServerProg,ServerVers,(stream ? JRPC_2.kIPPROTO_TCP : JRPC_2.kIPPROTO_UDP), port);
     try {
               // if port number has been limited by JRPC_Ports property, then
               //  we have to register it so that we can 'unlock' it later when
               //  it's the appropriate time.
           Ports.register (ServerProg, ServerVers, stream, port );
           returnValue = p.set(InetAddress.getByName(null));
         }
     catch(UnknownHostException e) {
              System.out.println("JRPC: " + e.getMessage());
     }
     
     }
     return returnValue;
 }
 
 public boolean UnregisterServer() {
         return UnregisterServer (this.ServerProg, this.ServerVers);
 }
 public static boolean UnregisterServer(int program, int version) {
     
     boolean returnValue = false;
     if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {  // get out fast if we're replaying
         if(debug) System.out.println(String.format("JRPC: UnRegisteringServer for program ID (%d|%x(vers %d))",
                                   program,program,version));
        
     Pmap p = new Pmap(program, version,0, 0);
     try {
       Ports.unregister(program, version);
            returnValue = p.unset(InetAddress.getByName(null));
          }
     catch(UnknownHostException e) {
         
     }
     
     }
     return returnValue;
 }
 
 //         Method which runs UDP Server in a thread if necessary.
 public int StartUDP(int port) throws RPCError {
     
     int portNumber = port;
     if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {  // get out fast if we're replaying
     try {
       // if supplied 'port' is non-zero, the caller has expressed a desire to
       //  provide its own port number, otherwise one is found
       //  via one of the various forms of 'new DatagramSocket'
       if (port != 0) {
           dsock = new DatagramSocket(port);
       }
       else {
           // Either ports are restricted, or we can find a port
           dsock = getDatagramSocket();
       }
       ServerUDP s = new ServerUDP(this, dsock);
       Thread t = new Thread(s);
       t.start();
       
       // report the port actually bound
       portNumber = dsock.getLocalPort();
       if  (debug) System.out.println("JRPC: Server UDP port number " + portNumber);
       
       }
     catch(Exception e) {
       System.out.println(e.getMessage());
       throw new RPCError("Can't create UDP service.");
       }
     }
     return portNumber;
 }
 
 
 private DatagramSocket getDatagramSocket() throws SocketException {
     DatagramSocket aSocket = null;
         if (Ports.areRestricted()) {
             int nextPort = 0;
             while ((nextPort = Ports.getNextPort()) > 0) {
                 try {
                     aSocket  = new DatagramSocket(nextPort); 
                     break;        
                 }
                 catch (SocketException e) {
                     System.out.println("Can't create DatagramSocket for port " + nextPort);
                 }
             }
             if (nextPort == 0) throw new SocketException ("No more restricted ports available.");
         }
         else {
           aSocket  = new DatagramSocket(); // get an unrestricted port
         }
         return aSocket;
 }


 public int StartTCP(int port) throws RPCError {
	 
	 int portNumber = -1;
	 
	 try {
	   if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {  // get out fast if we're replaying
	       // Using methods which initiate services on ports, according to whether this
	       // call should be restricted by JRPC_Ports, etc.  (getServerSocket)
	       ssock = getServerSocket(port);
	       
	       Thread t = new Thread(this);  // calls our 'run'
	       t.start();
	       portNumber = ssock.getLocalPort();
	       if(debug) System.out.println("JRPC: Server TCP port number " + portNumber);
	       }
       return portNumber;
       }      
	 catch(Exception e) {
	   throw new RPCError("Can't create TCP service.");
	   }
     
 }
 
 private ServerSocket getServerSocket(int port) throws IOException {
     ServerSocket aSocket = null;
     if (Ports.areRestricted() && port == 0) {
         int nextPort = 0;
         while ((nextPort = Ports.getNextPort()) > 0) {
             try {
                 aSocket = new ServerSocket(nextPort); 
                 break;
             }
             catch (Exception e) {
                 System.out.println("Can't create ServerSocket for port " + nextPort);
             }
         }
         if (nextPort == 0) throw new IOException("No more restricted ports available.");
     }
     else {
       aSocket = new ServerSocket(port);
     }
     return aSocket;
 }

     public void run() {
         boolean run = true;
         
         try {
        	 	 ThreadPoolExecutor threadManager = new ThreadPoolExecutor(threadPoolSize,threadPoolSize,
	                     50000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        	 	 threadManager.allowCoreThreadTimeOut(true);  // no idle threads left once run ends
	              
               while (run) {
            	     ServerTCP serverTCP;
            	     // In replay mode there is no socket; a single server task without
            	     // a connection is handed to the pool and the loop ends.
            	     if (JRPC_2.mode != JRPC_2.Modes.REPLAYING) {
	                 theSocket = ssock.accept();  
	                 serverTCP = new ServerTCP(this,theSocket);
            	     }
            	     else {
            	    	run = false;
            	    	serverTCP = new ServerTCP(this,null);
            	     }
            	 threadManager.execute(serverTCP);
              } 
         } 
         catch(Exception e) {
                e.printStackTrace(); 
                 }
       
 }
 
 public synchronized boolean DoCall(int proc, XDRStream xin, XDRStream out) {
         return false;
 }
 
 public InetAddress getSenderAddress() {
	 return senderAddress.get();
 }
 
 // Serves TCP connections with one new thread per connection instead of the thread pool.
 public void noThreadPoolRun() {
     try {
         while (true) {
             ServerTCP s = new ServerTCP(this, ssock.accept());
             Thread t = new Thread(s);
             t.start();
         }
     }
     catch(Exception e) {
         e.printStackTrace();
         return;
     }
 }
 
}
