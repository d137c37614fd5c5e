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
		xdrs.xdr_encode_int(JRPC_2.kREPLY);
		xdrs.xdr_encode_int(rp_stat);
	    
	    if (rp_stat == JRPC_2.kMSG_ACCEPTED) {		// Accepted
			ar_verf.xdr_encode(xdrs);
	    	xdrs.xdr_encode_int(ar_stat);
	        
	        if (ar_stat == JRPC_2.kPROG_MISMATCH) {
	        	xdrs.xdr_encode_int(low);
	        	xdrs.xdr_encode_int(high);
	        }		
	    } else {				// Rejected
	   		xdrs.xdr_encode_int(rj_stat);
	        
	        if (rj_stat == JRPC_2.kRPC_MISMATCH) {
	        	xdrs.xdr_encode_int(low);
	        	xdrs.xdr_encode_int(high);
	        } else {
	        	xdrs.xdr_encode_int(rj_why);
	        }
	    }
	}
	
	public void xdr_decode(XDRStream xdrs) throws RPCError {
	
		xid = xdrs.xdr_decode_int();
		if (xdrs.xdr_decode_int() != JRPC_2.kREPLY)
			throw new RPCDecodeError("Not a REPLY packet.");
	    rp_stat = xdrs.xdr_decode_int();
	    
	    if (rp_stat == JRPC_2.kMSG_ACCEPTED) {		// Accepted
	    	ar_verf = new Auth();
			ar_verf.xdr_decode(xdrs);
	    	ar_stat = xdrs.xdr_decode_int();
	        
	        if (ar_stat == JRPC_2.kPROG_MISMATCH) {
	        	low = xdrs.xdr_decode_int();
	        	high = xdrs.xdr_decode_int();
	        }		
	    } else {				// Rejected
	    	rj_stat = xdrs.xdr_decode_int();
	        
	        if (rj_stat == JRPC_2.kRPC_MISMATCH) {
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
	
		if (rp_stat != JRPC_2.kMSG_ACCEPTED) {
	    
	    	switch(rj_stat) {
	    	case JRPC_2.kRPC_MISMATCH:
	    		reason += "(RPC mismatch - low= " + low + ", high=" + high + ").";
	    		break;
	        case JRPC_2.kAUTH_ERROR:
	        	reason += "(Authentication error: ";
        	
	        	switch(rj_why) {
	        	case JRPC_2.kAUTH_BADCRED:
	        		reason += "bad credentials, seal broken";
	        		break;
	        	case JRPC_2.kAUTH_REJECTEDCRED:
	        		reason += "rejected credentials, need new session";
 	        		break;
	        	case JRPC_2.kAUTH_BADVERF:
	        		reason += "bad verifier, seal broken";
	        		break;
	        	case JRPC_2.kAUTH_REJECTEDVERF:
	        		reason += "verifier expired or replayed";
	        		break;
	        	case JRPC_2.kAUTH_TOOWEAK:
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
    
		if (ar_stat != JRPC_2.kSUCCESS) {		// else call was successful
    	
    		switch (ar_stat) {
    		case JRPC_2.kPROG_UNAVAIL:
    			reason += "(Program unavailable).";
    			break;
    		case JRPC_2.kPROG_MISMATCH:
    			reason += "(Program mismatch - low= " + low + ", high=" + high + ").";
        		break;
    		case JRPC_2.kPROC_UNAVAIL:
    			reason += "(Procedure unavailable).";
        		break;
    		case JRPC_2.kGARBAGE_ARGS:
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
