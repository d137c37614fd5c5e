package JRPC;

//
//===================================NOTES=====================================
// Returning Reply header information back to client after method call
// Depending on what constant is used for '_stat', the content in the
// message will vary.
//=============================================================================
// Items:
//        xid     -> ditto
//
//     rp_stat    -> 0 = MSG_ACCEPTED
//                   1 = MSG_DENIED
//
//     ar_verf    -> _authentication verifier
//
//     ar_stat    -> 0 = successful call
//                   1 = program unavailable
//                   2 = program/version mismatch
//                   3 = procedure unavailable
//                   4 = garbage arguments
//
//     rj_stat    -> 0 = RPC version mismatch
//                   1 = Authentication error
//
//       low      -> ...used by several constants
//      high      -> ...used by several constants
//
//      rj_why    -> 1 = bad credentials (seal broken)
//                   2 = client must begin new session
//                   3 = bad verifier (seal broken)
//                   4 = verifier expired or replayed
//                   5 = rejected for security reasons
//=============================================================================

class ReplyHeader implements XDRType {

	int xid;		// see above
	int rp_stat;	// see above
	Auth ar_verf;	// see above
	int ar_stat;	// see above
	
	int rj_stat;	// see above
	
	int low;	// see above
	int high;	// see above
	
  	int rj_why;		// see above

	public void xdr_encode(XDRStream xdrs) {
	
		xdrs.xdr_encode_int(xid);
		xdrs.xdr_encode_int(1);
		xdrs.xdr_encode_int(rp_stat);
	    
	    if (rp_stat == 0) {		// Accepted
			ar_verf.xdr_encode(xdrs);
	    	xdrs.xdr_encode_int(ar_stat);
	        
	        if (ar_stat == 2) {
	        	xdrs.xdr_encode_int(low);
	        	xdrs.xdr_encode_int(high);
	        }		
	    } else {				// Rejected
	   		xdrs.xdr_encode_int(rj_stat);
	        
	        if (rj_stat == 0) {
	        	xdrs.xdr_encode_int(low);
	        	xdrs.xdr_encode_int(high);
	        } else {
	        	xdrs.xdr_encode_int(rj_why);
	        }
	    }
	}
	
	public void xdr_decode(XDRStream xdrs) throws RPCError {
	
		xid = xdrs.xdr_decode_int();
		if (xdrs.xdr_decode_int() != 1)
			throw new RPCDecodeError("Not a REPLY packet.");
	    rp_stat = xdrs.xdr_decode_int();
	    
	    if (rp_stat == 0) {		// Accepted
	    	ar_verf = new Auth();
			ar_verf.xdr_decode(xdrs);
	    	ar_stat = xdrs.xdr_decode_int();
	        
	        if (ar_stat == 2) {
	        	low = xdrs.xdr_decode_int();
	        	high = xdrs.xdr_decode_int();
	        }		
	    } else {				// Rejected
	    	rj_stat = xdrs.xdr_decode_int();
	        
	        if (rj_stat == 0) {
	        	low = xdrs.xdr_decode_int();
	        	high = xdrs.xdr_decode_int();
	        } else {
	        	rj_why = xdrs.xdr_decode_int();
	        }
	    }
	}
	
	//=========================================================================
	// rejectedReply
	//     Returns a string if a problem is encountered otherwise, null.
	//=========================================================================

	public String rejectedReply() {
	
		String reason = "";
	
		if (rp_stat != 0) {
	    
	    	switch(rj_stat) {
	    	case 0:
	    		reason += "(RPC mismatch - low= " + low + ", high=" + high + ").";
	    		break;
	        case 1:
	        	reason += "(Authentication error: ";
        	
	        	switch(rj_why) {
	        	case 1:
	        		reason += "bad credentials, seal broken";
	        		break;
	        	case 2:
	        		reason += "rejected credentials, need new session";
 	        		break;
	        	case 3:
	        		reason += "bad verifier, seal broken";
	        		break;
	        	case 4:
	        		reason += "verifier expired or replayed";
	        		break;
	        	case 5:
	        		reason += "weak authentication";
	        		break;
	        	}
	        	reason += ").";
	    		break;
	    	}
		}
    
		return (reason.equals("")) ? null : "Request rejected. " + reason;
	}
	
	//=========================================================================
	// acceptedWithErrorReply
	//     Returns a string if a problem is encountered otherwise, null.
	//=========================================================================

	public String acceptedWithErrorReply() {
		String reason = "";
    
		if (ar_stat != 0) {		// else call was successful
    	
    		switch (ar_stat) {
    		case 1:
    			reason += "(Program unavailable).";
    			break;
    		case 2:
    			reason += "(Program mismatch - low= " + low + ", high=" + high + ").";
        		break;
    		case 3:
    			reason += "(Procedure unavailable).";
        		break;
    		case 4:
    			reason += "(Garbage arguments).";
        		break;
        	default:
    			reason += "(** RPC reply = " + ar_stat + ").";
    			break;
    		}
		}
    
		return (reason.equals("")) ? null : "Request problem. " + reason;
	}
}
