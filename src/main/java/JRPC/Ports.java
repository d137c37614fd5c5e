package JRPC;

import java.util.HashMap;
import java.util.Vector;

/***
 * Manages the assignment of server ports when their range is restricted.
 * The range is read from the JRPC_Ports property; without it, servers
 * allocate ports dynamically as before.
 *
 */
public class Ports {
	static boolean debug   = false;
	
	// 'IGNORE_PORT_LIMIT' signals that servers should allocate ports in the usual (unrestricted) way. 
	static final int IGNORE_PORT_LIMIT = -1;
	static int portRangeStart   = IGNORE_PORT_LIMIT;
	static int portRangeEnd     = IGNORE_PORT_LIMIT;
	static int nextPort         = 0;
	static Vector<Integer> portsInUse = null;
	
	// Keyed by "<program>-<version>-<t|u>", each value is the port on which
	// that program is currently registered.  Only allocated when the port range is limited.
	static HashMap<String, Integer> registeredPgms = null;
	
	static {
		debug = (System.getProperty("JRPC_debug") != null);
		String portLimits = System.getProperty("JRPC_Ports");
		if (portLimits != null) {
			
			// If the JRPC_Ports property does not include a '-' character, then the range
			// is given as start:count, and the end port is the starting port plus the count, less one.
			String[] portInfo = portLimits.split("(:|-)");
			if (portInfo.length != 2) {
				System.out.println("** JRPC_Ports specified incorrectly, ignoring.");
				System.out.println("** (must be of the form <startPort>-<endPort> or <startPort>:<howMany>)");
			}
			else {
				try {
					int start = Integer.parseInt(portInfo[0]);
					int endOrCt = Integer.parseInt(portInfo[1]);
					int end = (portLimits.indexOf("-") == -1 ? (start + endOrCt - 1) : endOrCt);
					if (start > end) {
						System.out.println("** JRPC_Ports 'start' exceeds 'end' setting, ignoring");
					}
					else {
						portRangeStart = start;
						portRangeEnd = end;
						nextPort = start;
						portsInUse = new Vector<Integer>();
						registeredPgms = new HashMap<String, Integer>();
						if (debug) {
							System.out.println("JRPC_Ports range: "+start+" to "+end);
						}
						
					}
				}
				catch(Exception e) {
					// A bad number-format like "34ab" is caught here
					System.out.println("** JRPC_Ports has non-numeric values, ignoring.");
				}
			}
		}
	}
	
	public static boolean areRestricted() {
		return (portsInUse != null);
	}
	
	/*****
	 * returns next port to use.  Should never exceed portRangeEnd, or return anything
	 * less than portRangeStart.
	 *  getNextPort also makes sure that nothing else is using the port, returning 0
	 *  when it doesn't find any.
	 * 
	 */
	public static int getNextPort() {
		while (nextPort <= portRangeEnd) {
			Integer aPort = Integer.valueOf(nextPort);
			if (! portsInUse.contains(aPort)) {
				if (debug) System.out.println ("JRPC: Doling out port "+nextPort);
				portsInUse.add(aPort);
				return nextPort;
			}
			nextPort++;
		}
		if (areRestricted()) {
			System.out.println("** JRPC: No more ports available in range limit. ("+
					     portRangeStart+"-"+portRangeEnd+")");
		}
		return 0;
	}
	
	// Takes an Integer so that the result of a lookup in registeredPgms,
	// which may be null, can be passed directly.
	public static void reset(Integer port) {
		// should only be called for a port with a program registered,
		// but we will make it tolerant
		if ((areRestricted() && (port != null))) {
			if (portsInUse.remove(port)) {
				int freePort = port.intValue();
				if (freePort < nextPort) {
					nextPort = freePort;
				}
				if (debug) System.out.println("Recovering port "+freePort+", nextPort = "+nextPort);
			}
		}
	}
	
	public static void reset(int port) {
		// should only be called for a port with a program registered,
		// but we will make it tolerant
		if (areRestricted()) {
			reset(Integer.valueOf(port));
		}
	}
	
	// This should be called when a program registers with the Pmap.  Multiple calls
	//  are tolerated; a later call replaces the stored port.
	public static void register (int program, int version, boolean type, int port) {
		if (areRestricted()) {  
			registeredPgms.put(String.format("%d-%d-%s", program, version, (type ? "t" : "u")), port);
		}
	}
	
	// Frees the ports of both the TCP ("t") and UDP ("u") registrations of
	//  the given program and version, and removes those entries.
	public static void unregister (int program, int version) {
		if (areRestricted()) {
			String pgmt = String.format("%d-%d-t", program, version);
			String pgmu = String.format("%d-%d-u", program, version);
			reset(registeredPgms.get(pgmt));
			reset(registeredPgms.get(pgmu));
			registeredPgms.remove(pgmt);
			registeredPgms.remove(pgmu);
		}
	}
}
