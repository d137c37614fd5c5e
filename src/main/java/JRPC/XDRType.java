package JRPC;

//==============================  XDRType interface  ==========================
// Implemented by every type that is sent as argument or result of a call
//=============================================================================

public interface XDRType {

	public void xdr_encode(XDRStream xdrs);

	public void xdr_decode(XDRStream xdrs) throws RPCError;

}
