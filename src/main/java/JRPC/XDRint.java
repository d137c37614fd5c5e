/*
 * Wraps a single int as an XDRType, so it can be passed to or returned from a remote procedure as
 * four big-endian bytes through XDRStream.
 */
package JRPC;

//==============================  XDRint class  ===============================
// Class allowing calling of remote procedure using integers as parameters
//=============================================================================


public class XDRint implements XDRType {

	//=========================================================================
	// Members
	//=========================================================================
	
	public int value;	

	//=========================================================================
	// XDR encode/decode method
	//=========================================================================

	public void xdr_encode(XDRStream xdrs) {
	
		xdrs.xdr_encode_int(value);
	}

	public void xdr_decode(XDRStream xdrs) throws RPCError {
	
		// Any RPCError the stream raises when it cannot supply four bytes is passed on to the
		// caller.
		value = xdrs.xdr_decode_int();
	}

	//=========================================================================
	// To string
	//=========================================================================
	
	public String toString(String method) {
	
		// The method argument is not used. The result is value in decimal, so -5 gives "-5".
		return (String.format("%d", value));
	}

}
