/*
 * An RPC authentication record made of an integer flavor followed by opaque bytes, written and
 * read in that order; it defaults to flavor zero with an empty body.
 */
package JRPC;

class Auth implements XDRType {

  public Auth() { 
  }

  public void xdr_encode(XDRStream xdrs) {
    xdrs.xdr_encode_int(flavor);
    xdrs.xdr_encode_opaque(stuff);
  }

  public void xdr_decode(XDRStream xdrs) throws RPCError {
    flavor = xdrs.xdr_decode_int();
    stuff = xdrs.xdr_decode_opaque();
  }

  int flavor;

  byte[] stuff;

  { flavor = 0; stuff = new byte[0]; }

}
