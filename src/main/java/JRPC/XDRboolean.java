package JRPC;

//==============================  XDRboolean class  ===========================
// Class allowing calling of remote procedure using booleans as parameters
//=============================================================================


public class XDRboolean implements XDRType {

	//=========================================================================
	// Members
	//=========================================================================
	
	public boolean value;	

	//=========================================================================
	// XDR encode/decode method
	//=========================================================================

	public void xdr_encode(XDRStream xdrs) {
	
		xdrs.xdr_encode_boolean(value);
	}

	public void xdr_decode(XDRStream xdrs) throws RPCError {
	
		value = xdrs.xdr_decode_boolean();
	}

}
