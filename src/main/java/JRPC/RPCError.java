package JRPC;

//==============================  RPCError class  =============================
// Checked exception thrown by every failing encode, decode or remote call
//=============================================================================

public class RPCError extends Exception {

	public RPCError(String message) {
	
		super(message);
	}

}
