package JRPC;

//==============================  XDRstring class  ============================
// Class allowing calling of remote procedure using strings as parameters
//=============================================================================


public class XDRstring implements XDRType {

	//=========================================================================
	// Members
	//=========================================================================
	
	public String value;	

	//=========================================================================
	// XDR encode/decode method
	//=========================================================================

	public void xdr_encode(XDRStream xdrs) {
	
		xdrs.xdr_encode_string(value);
	}

	public void xdr_decode(XDRStream xdrs) throws RPCError {
	
		value = xdrs.xdr_decode_string();
	}

}
