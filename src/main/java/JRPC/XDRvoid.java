package JRPC;

//==============================  XDRvoid class  ==============================
// Class for remote procedures without parameters or without result
//=============================================================================


public class XDRvoid implements XDRType {

	//=========================================================================
	// XDR encode/decode method
	//=========================================================================

	public void xdr_encode(XDRStream xdrs) {
	}

	public void xdr_decode(XDRStream xdrs) throws RPCError {
	}

}
