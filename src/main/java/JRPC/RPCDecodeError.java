/*
 * Subclass of RPCError that only hands its message to RPCError's constructor.
 */
package JRPC;

public class RPCDecodeError extends RPCError {

	public RPCDecodeError(String message) {
	
		super(message);
	}

}
