package JRPC;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

//========================  XDRInputStream class  =============================
// Class allowing XDR decoding of an input stream.
//=============================================================================

public class XDRInputStream extends XDRStream {

	//=========================================================================
	// Members
	//=========================================================================
	
	InputStream input;
	
	long Timeout = 0;
	private static int SLEEP_TIME = 5;
	private static final int READ_CHUNK_SIZE = 8192;
	
	//=========================================================================
	// Constructor
	//=========================================================================
	
	public XDRInputStream(InputStream inp){

	    super();

		input = inp;
	}
	
	//=========================================================================
	// Assign a new input stream
	//=========================================================================

    /**
     * Uses the first bSize bytes of the given array as the input stream.
     * @param bytes
     * @param bSize
     */

       public void setInputStream(byte[] bytes,int bSize) {

        try {

            input = new BufferedInputStream(new ByteArrayInputStream(bytes,0,bSize),Math.max(bSize,1));

        } catch (Exception e) {
            System.out.println("**** bSIze: "+bSize);
            System.out.println("**** bytes: "+bytes);
            e.printStackTrace();
        }

    }

    public void setInputStream(byte[] bytes) {


        try {
            input = new BufferedInputStream(new ByteArrayInputStream(bytes),Math.max(bytes.length,1));

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void setInputStream() {

	    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(super.buffer);

	    input = new DataInputStream(byteArrayInputStream);

    }

	//=========================================================================
	// Returns the input stream being used (for external routines)
	//=========================================================================
	
	public InputStream getInput() {

		return (input);
	}
	
	//=========================================================================
	// Set timeout
	//=========================================================================
	
	public void setTimeout(long time_in_ms) {
	
		Timeout = time_in_ms;
	}
	
	//=========================================================================
	// Get one byte of data. If there is none it will wait one.
	//=========================================================================
	
	public byte get_byte() throws RPCError {
	
		long time;
		int b;
		
		time = System.currentTimeMillis();
	
		try {
			while (Timeout != 0 && input.available() == 0) {
				
				try {Thread.sleep(SLEEP_TIME); } catch (Exception e) {e.printStackTrace();}
				if (System.currentTimeMillis() - time > Timeout) {
					throw new RPCTimeoutError("RPC Timeout.");
				}				
			}
			
			b = input.read();		
			
		} catch (IOException e) {	// Error reading from stream
			
			throw new RPCError("I/O Error (Server Problem).");
		}
		
		if (b == -1) {	// Real "EOF"
			
			throw new RPCDecodeError("I/O Error (EOF).");
		}

		return (byte)(b & 0xff);
	}

	//=========================================================================
	// Get some number of bytes of data. If there is not enough, wait for them
	//=========================================================================
	
	public byte[] get_bytes(int n) throws RPCError {

		byte b[];
		int pos, b_read;
		long time;
	
		if (n < 0) {
			throw new RPCDecodeError("Invalid length.");
		}

		// Grow the array as data arrives rather than trusting the length up front
		b = new byte[Math.min(n, READ_CHUNK_SIZE)];
		pos = 0;
		
		try {
			while (pos != n) {
			
				if (pos == b.length) {
					b = Arrays.copyOf(b, (int)Math.min(n, (long)b.length * 2));
				}

				time = System.currentTimeMillis();

				while (Timeout != 0 && input.available() == 0) {
					
					try {Thread.sleep(SLEEP_TIME); } catch (Exception e) {e.printStackTrace();}
					if (System.currentTimeMillis() - time > Timeout) {
						throw new RPCTimeoutError("RPC Timeout.");
					}
				}
				
				b_read = input.read(b, pos, b.length - pos);
				
				if (b_read == -1) {	// End of stream reached
					throw new RPCDecodeError("I/O Error (EOF).");
				}
				
				pos += b_read;
			}
			
		} catch (IOException e) {	// Error reading from stream
			
			throw new RPCError("I/O Error (Server Problem).");
		}

		return (b);		
	}
	
	//=========================================================================
	// Reset so that new data can be read from the stream
	//=========================================================================
	
	public void reset() {
	
		try {
			while (input.available() > 0)
				input.skip(input.available());
		} catch (IOException e) {}
	}

}
