/*
 * RPCError subclass holding just a message; the tests expect it when a call gets no answer in
 * time.
 */
package JRPC;

public class RPCTimeoutError extends RPCError {

	public RPCTimeoutError(String message) {
	
		super(message);
	}

}
