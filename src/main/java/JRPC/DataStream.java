/*
 * Serializable snapshot of a reply that the TCP client caches and replays: the byte buffer and its
 * allocated size, plus read and write positions when it came from an XDRStream. The xdrStream flag
 * tells replay which form the entry holds. Constructors that do not take positions or methodId
 * leave those fields at zero.
 */
package JRPC;

import java.io.Serializable;

public class DataStream implements Serializable {
   public byte[] buffer;
   public int alloc_size; 
   public int in;
   public int out;
   public boolean xdrStream;
   public int methodId;

   public DataStream(byte[] buffer, int allocSize, int in, int out, boolean xdrStream) {
       alloc_size = allocSize;
       this.buffer = buffer;
       this.in = in;
       this.out = out;
       this.xdrStream = xdrStream;
   }
   public DataStream(byte[] buffer, int allocSize, int in, int out, int methodId, boolean xdrStream) {
       this(buffer, allocSize, in, out, xdrStream);
       this.methodId = methodId;
   }
   public DataStream(byte[] buffer, int alloc_size,  boolean xdrStream) {
      this.buffer = buffer;
      this.alloc_size = alloc_size; 
      this.xdrStream = xdrStream;
   }
   public DataStream(byte[] buffer, int alloc_size, int methodId, boolean xdrStream) {
      this(buffer, alloc_size, xdrStream);
      this.methodId = methodId;
   }
   /**
    * Leaves xdrStream false.
    */
   public DataStream(byte[] buffer, int alloc_size, int in, int out) {
       this.alloc_size = alloc_size;
       this.buffer = buffer;
       this.in = in;
       this.out = out;
   }
}
