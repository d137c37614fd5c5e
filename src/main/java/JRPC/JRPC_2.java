/*
 * Holds the RPC message constants (call/reply types, auth flavors, accept, reject and auth status
 * codes) and IP protocol numbers used across the package, plus one process-wide record/replay
 * mode. The mode is read once, when the class loads, from the JRPC_Mode system property.
 */
package JRPC;

class JRPC_2 {	
	
    public static final byte     kRPCVERSION        =  2;
    public static final byte     kCALL              =  0;
    public static final byte     kREPLY             =  1;
    public static final byte     kAUTH_NULL         =  0;
    public static final byte     kAUTH_UNIX         =  1;
    public static final byte     kAUTH_SHORT        =  2;
    public static final byte     kAUTH_DES          =  3;
    public static final byte     kMSG_ACCEPTED      =  0;
    public static final byte     kMSG_DENIED        =  1;
    public static final byte     kSUCCESS           =  0;
    public static final byte     kPROG_UNAVAIL      =  1;
    public static final byte     kPROG_MISMATCH     =  2;
    public static final byte     kPROC_UNAVAIL      =  3;
    public static final byte     kGARBAGE_ARGS      =  4;
    public static final byte     kSYSTEM_ERR        =  5;
    /**
     * These reject-status values reuse the numbers of the accept-status codes above, so a value
     * means something only together with the reply field it was read from.
     */
    public static final byte     kRPC_MISMATCH      =  0;
    public static final byte     kAUTH_ERROR        =  1;
    /**
     * Auth-error reasons start at 1, so none of them shares a value with kSUCCESS.
     */
    public static final byte     kAUTH_BADCRED      =  1; 
    public static final byte     kAUTH_REJECTEDCRED =  2; 
    public static final byte     kAUTH_BADVERF      =  3;
    public static final byte     kAUTH_REJECTEDVERF =  4;
    public static final byte     kAUTH_TOOWEAK      =  5;
    
    // Note IP protocol values:
    
      public static final int kIPPROTO_TCP = 6;
      public static final int kIPPROTO_UDP = 17;
      
       public enum Modes {NORMAL, RECORDING, REPLAYING, APPENDING};
       
       // 'mode' is a parameter which controls record/replay behavior.  It defaults here
       // to NORMAL; the JRPC_Mode system property can select recording, replaying or appending.
        public static Modes mode = Modes.NORMAL;
               
       // Read the JRPC_Mode system property and set the JRPC mode flag accordingly.
       static {
           // The match is exact and case-sensitive, so "Replay" hits the else branch and leaves
           // mode at NORMAL; an absent property also leaves NORMAL.
           String theMode = System.getProperty("JRPC_Mode");
          if (theMode != null){
              if (theMode.equals("normal")) {
                  mode = Modes.NORMAL;
              }
              else if (theMode.equals("record")) {
                  mode = Modes.RECORDING;
              }
              else if (theMode.equals("replay")) {
                  mode = Modes.REPLAYING;
              }
              else if (theMode.equals("append")) {
                  mode = Modes.APPENDING;
              }
              else {
                  System.out.println("** Unknown JRPC mode found, using normal mode");
              }
           }
            
        
      }

 
          /**
           * Returns a fixed literal; nothing else in the class changes it.
           */
          public static String  getJRPCVersion() {
              return "1.5x"; 
          }
}
