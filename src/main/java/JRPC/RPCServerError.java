/*
 * RPCError subclass holding just a message; the tests expect it when a program is not registered.
 */
package JRPC;

public class RPCServerError extends RPCError {

	public RPCServerError(String message) {
	
		super(message);
	}

}
