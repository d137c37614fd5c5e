/*
 * Writes and reads an RPC call message header: the transaction id, then a fixed message type and
 * RPC version, then program, version, procedure and two Auth records. Encoding always writes the
 * constants; decoding checks them and throws on a mismatch.
 */
package JRPC;

class CallHeader implements XDRType {

  /**
   * Leaves cred and verf null, so an instance built this way is fit only for decoding, which
   * creates both records.
   */
  public CallHeader() {}

  public CallHeader(int xidp, int progp, int versp, int procp) {
    xid = xidp;
    prog = progp;
    vers = versp;
    proc = procp;
    cred = new Auth();
    verf = new Auth();
  }

  public void xdr_encode(XDRStream xdrs) {
    xdrs.xdr_encode_int(xid); // xid field
    xdrs.xdr_encode_int(JRPC_2.kCALL); // msg_type field
    xdrs.xdr_encode_int(JRPC_2.kRPCVERSION); // rpcvers field
    xdrs.xdr_encode_int(prog);
    xdrs.xdr_encode_int(vers);
    xdrs.xdr_encode_int(proc);
    cred.xdr_encode(xdrs);
    verf.xdr_encode(xdrs);
  }

  public void xdr_decode(XDRStream xdrs) throws RPCError {
    xid = xdrs.xdr_decode_int();
    if (xdrs.xdr_decode_int() != JRPC_2.kCALL) { // msg_type field
      throw new RPCDecodeError("Not a CALL packet.");
    }
    if (xdrs.xdr_decode_int() != JRPC_2.kRPCVERSION) { // rpcvers field
      throw new RPCError("Bad RPC version.");
    }
    prog = xdrs.xdr_decode_int();
    vers = xdrs.xdr_decode_int();
    proc = xdrs.xdr_decode_int();
    cred = new Auth();
    cred.xdr_decode(xdrs);
    verf = new Auth();
    verf.xdr_decode(xdrs);
  }

  public int xid;

  public int prog;
  public int vers;
  public int proc;

  public Auth cred;
  public Auth verf;

}
