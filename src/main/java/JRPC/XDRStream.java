package JRPC;

import java.io.Serializable;

//============================  XDRStream class  ==============================
// Class that allows XDR encoding into a byte array and decoding from the array.
// System charset coding supported for strings (see.setCodingCharSet() method)
//=============================================================================

/**
 * <p>Title: XDRStream class</p>
 * <p>Description: This class provides a multiple tool for dealing with binary manipulation.<br>
 * For example it provides a number of methods to add, reset, and get data in different formats,<br>
 *  such like int, byte, char, short, etc.</p>
 */

public class XDRStream implements Serializable {

	//=========================================================================
	// Members
	//=========================================================================
    /** buffer is the main memory used to store the binary data both once received and once to be sent.*/
	protected byte buffer[];

    /** size of the buffer that will be allocated next*/
    protected int alloc_size;

    /** number of bytes currently in the buffer **/
    protected int in;

    /** out is 0 if all data is to be sent, but is greater than 0 if data has been retrieved already **/
    protected int out;

	// This is the charset used here for transforming strings to bytearrays
	// That's the way this class can be used for handling strings coded in
	// different character sets.
	// System default coding          : systemCharset = null;
	// Another coding e.g. ISO8859-15 : systemCharset = "ISO8859-15";
	private static String systemCharset = null;
	
	//=========================================================================
	// Constructor
	//=========================================================================
    /** creates an empty stream of size 1024bytes */

	public XDRStream() {

		alloc_size = 1024;		// Default byte buffer allocation
		buffer = new byte[alloc_size];
		in = 0;
		out = 0;

	}

	public XDRStream(byte b[], int length) {

		alloc_size = 1024;		// Default byte buffer allocation
		buffer = b;
		in = length;
		out = 0;

	}
	
	public XDRStream(int alloc) {

		alloc_size = alloc;		// Given byte buffer allocation
		buffer = new byte[alloc_size];
		in = 0;
		out = 0;

	}

    public void setAll(byte b[], int alloc_size, int in , int out){

        this.alloc_size = alloc_size;
        this.buffer = b;
        this.in = in;
        this.out = out;

    }


	//=========================================================================
	// Add a byte of data to the stream
	//=========================================================================

	/**
	 * Adds a byte of data to the stream
	 * @param b byte to add
	 */
	public void put_byte(byte b) {
	
		byte tmp[];
		
		if (in >= buffer.length) {		// Need to expand byte array
		
			tmp = buffer;
			buffer = new byte[tmp.length + alloc_size];
			System.arraycopy(tmp, 0, buffer, 0, tmp.length);
		}
		
		buffer[in++] = b;
	}

	/**
	 * Adds n bytes of data to the stream.
	 * @param b bytes to be added to the stream
	 * @param n number of bytes
	 */

	public void put_bytes(byte b[], int n) {
	
		byte tmp[];
		
		if (in + n >= buffer.length) {		// Need to expand byte array
		
			tmp = buffer;
			buffer = new byte[tmp.length + alloc_size];
			System.arraycopy(tmp, 0, buffer, 0, tmp.length);
			put_bytes(b, n);
		} else {
		
			System.arraycopy(b, 0, buffer, in, n);
			in += n;
		}
	
        alloc_size = buffer.length;

	}
	
	//=========================================================================
	// Get one byte of data. If there is none an exception is thrown.
	//=========================================================================
	
	/**
	 * Retrieves a byte from the stream.<br>
	 * If the stream is empty it throws an exception.
	 * @return buffer[num] the byte recovered.
	 * @throws RPCError exception when attempting to retrieve data from an empty stream.
	 */	 
	public byte get_byte() throws RPCError {

		byte b;
		if (out >= in) 
			throw new RPCDecodeError("XDR stream empty.");
			
		b = buffer[out++];
		if (out == in) reset();
			
		return (b);		
	}

	//=========================================================================
	// Get some number of bytes of data. If there is not enough, an exception
	// is thrown.
	//=========================================================================
	/**
	 * Like <code> get_byte </code> it retrieves a byte from the stream.<br>
	 * But in this case a byte array is filled rather than a single byte.
	 * It can occur multiple times more rapid than filling a byte array bytewise.
	 *
	 * @param n for retrieving n bytes.
	 * @throws RPCError If requested data is too large it will throw an XDR exception.
	 * @return b[] The byte array containing the data.
	 */

	public byte[] get_bytes(int n) throws RPCError {

		byte b[];

		if (n < 0 || n > in - out)
			throw new RPCDecodeError("XDR stream empty.");

		b = new byte[n];
		System.arraycopy(buffer, out, b, 0, n);
		out += n;
		if (out == in) reset();

		return (b);		
	}

	//=========================================================================
	// getLength	returns number of bytes of data in buffer
	//=========================================================================
	
	/**
	 * Returns the number of unread bytes stored in the buffer.
	 * @return number of bytes
	 */
	public int get_length() {
	  
		return (in - out);
	}


	//=========================================================================
	// get_data	returns a byte array of the data in the XDRStream buffer
	//=========================================================================
	
	/**
	 * Returns a copy of the unread data in the buffer.
	 * @return byte[] of unread data
	 */
	public byte[] get_data() {

		byte b[] = new byte[in - out];
		System.arraycopy(buffer, out, b, 0, in - out);
		return (b);
	}
	
	//=========================================================================
	// Reset so that new data can be added to the stream
	//=========================================================================
	/**
	 * sets <code>in</code> and <code>out</code> to zero.
	 */

	public void reset() {
	
		in = 0;
		out = 0;
	}
	
	//=========================================================================
	// Dump stream data in hex (debug purposes)
	//=========================================================================
	
	/**
	 * prints buffer to stdout.
	 */

	public void dump() {
	
		int i, j;
		String hex;
		char c;

		i = out;

		while (true) {
		
			for (j = 0; j < 16; j++) {	// Print 16 hex chars per line
		
				if (i + j >= in)
					System.out.print("   ");
				else {
				
					hex = Integer.toString(buffer[i + j] & 0xFF, 16);
					if (hex.length() == 1) hex = "0" + hex;
					System.out.print(hex + " ");
				}
			}
			System.out.print("   ");
			
			for (j = 0; j < 16 & (i + j < in); j++) {	// Print 16 ASCII
				c = (char)buffer[i + j];
				
				if (c < 32 || c > 122)
					System.out.print(".");
				else
					System.out.print(c);
			}
			
			System.out.println("");
			if (i + j >= in)
				break;
			else
				i += 16;
		}
	}
	
	//=========================================================================
	// XDR Encode/Decode
	//=========================================================================
	

    //----------------------------- integer ----------------------------------
	
	/**
	 * Encodes an integer to the buffer
	 * @param x integer to be encoded
	 */
	public void xdr_encode_int(int x) {

		put_byte((byte)((x >> 24) & 0xff));
		put_byte((byte)((x >> 16) & 0xff));
		put_byte((byte)((x >>  8) & 0xff));
		put_byte((byte)( x        & 0xff));		
	}
	
	/**
	 * Decodes an integer recovered form buffer.
	 * @return integer
	 * @throws RPCError
	 */

	public int xdr_decode_int() throws RPCError {

		return ( (get_byte() & 0xff) << 24 |
				 (get_byte() & 0xff) << 16 |
				 (get_byte() & 0xff) <<  8 |
				 (get_byte() & 0xff)		);
	}

	//----------------------------- long int ---------------------------------
	
	/**
	 * Encodes an long to the buffer.
	 * @param x long to encode
	 */

	public void xdr_encode_long(long x) {

		xdr_encode_int((int)(x >> 32));
		xdr_encode_int((int)(x & 0xffffffffL));
	}

	/**
	 * Decodes an long recovered from buffer.
	 * @return long
	 * @throws RPCError
	 */

	public long xdr_decode_long() throws RPCError {

		return ( ((xdr_decode_int() & 0xffffffffL) << 32) |
				 ((xdr_decode_int() & 0xffffffffL)      )  );
	}

	//----------------------------- short int --------------------------------
	
	/**
	 * Encodes an short to the buffer.
	 * @param x short to encode
	 */

	public void xdr_encode_short(short x) {

		xdr_encode_int(x);
	}

	/**
	 * Decodes an short recovered from buffer.
	 * @return short
	 * @throws RPCError
	 */
	public short xdr_decode_short() throws RPCError {

		return ( (short)(xdr_decode_int()) );
	}

	//----------------------------- 'char' -----------------------------------
	
	/**
	 * Encodes an char to the buffer.
	 * @param x char to encode
	 */
	public void xdr_encode_char(char x) {

		xdr_encode_int(x);
	}

 	/**
	 * Decodes an char recovered from buffer.
	 * @return char
	 * @throws RPCError
	 */
	public char xdr_decode_char() throws RPCError {

		return ( (char)(xdr_decode_int()) );
	}

	//----------------------------- boolean ----------------------------------
	
	/**
	 * Encodes an boolean to the buffer.
	 * @param x boolean to encode
	 */
	public void xdr_encode_boolean(boolean x) {

		if (x) xdr_encode_int(1);
		else   xdr_encode_int(0);
	}

    /**
	 * Decodes an boolean recovered from buffer.
	 * @return boolean
	 * @throws RPCError
	 */
	public boolean xdr_decode_boolean() throws RPCError {

		return ( xdr_decode_int() != 0 );
	}

	//------------------------------ opaque ----------------------------------
	
	/**
	 * Encodes an byte[] to the buffer.
	 * @param data byte[] to encode
	 * @param n size of the data array
	 */
	public void xdr_encode_opaque(byte data[], int n) {
		
		int n2;
		
		n2 = ((n + 3) / 4) * 4;

		put_bytes(data, n);

		for (int i = 0; i < (n2 - n); i++) {
			put_byte((byte)0);
		}
	}

    /**
	 * Decodes an byte[] recovered from buffer.
	 * @param n size of the byte array to return
	 * @throws RPCError
	 */
	public byte[] xdr_decode_opaque(int n) throws RPCError {
		
		int n2;
		byte data[];
		
		n2 = ((n + 3) / 4) * 4;

		data = get_bytes(n);
				
		for (int i = 0; i < (n2 - n); i++) {
			get_byte();
		}
		
		return (data);
	}

	
	public void xdr_encode_opaque(byte data[]) {
	
		xdr_encode_int(data.length);
		xdr_encode_opaque(data, data.length);
	}

	public byte[] xdr_decode_opaque() throws RPCError {
	
		int n;

		n = xdr_decode_int();
		if (n != 0)
			return (xdr_decode_opaque(n));
		else
			return (new byte[0]);
	}

	//------------------------------- float ----------------------------------
	
	/**
	 * Encodes a float to the buffer.
	 * @param data float to encode
	 */
	public void xdr_encode_float(float data) {
	
		xdr_encode_int(Float.floatToIntBits(data));
	}

	/**
	 * Decodes a float value recovered from buffer
	 * @throws RPCError
	 * @return float
	 */

	public float xdr_decode_float() throws RPCError {
		
		return Float.intBitsToFloat(xdr_decode_int());
	}
	//------------------------------ double -----------------------------------
	
	/**
	 * Encodes a double to the buffer.
	 * @param data double to encode
	 */

	public void xdr_encode_double(double data) {

		xdr_encode_long(Double.doubleToLongBits(data));
	}

	public double xdr_decode_double() throws RPCError {
		
		return Double.longBitsToDouble(xdr_decode_long());
	}

	//------------------------------ string -----------------------------------
	
	/**
	 * Encodes an String to byte[].
	 * @param s String to encode
	 * @param n number of bytes to encode
	 */
	// without size

	public void xdr_encode_string(String s, int n) {
	
		byte b[];
	
        try {

            if(XDRStream.systemCharset == null) {
                b = s.getBytes();
            } else {
                b = s.getBytes(XDRStream.systemCharset);
            }
        } catch (Exception ex){
            b = s.getBytes();
        }

		xdr_encode_opaque(b, n);

    }
	
	/**
	 * Decodes an String recovered form buffer.
	 * @throws RPCError
	 * @return String
	 */
	// without size
	public String xdr_decode_string(int n) throws RPCError {
	
		byte b[];
		String s;
		
		b = xdr_decode_opaque(n);
		
		try {
        if ( XDRStream.systemCharset == null) {
          s = new String(b);
        } else {
          s = new String(b,XDRStream.systemCharset);
        }
      } catch (Exception ex) {
        s = new String(b);
      }


		return s;
	}

	//---------------------------- with size ----------------------------------

  /**
   * Encodes a String to byte[]
   * @param s String to encode
   */

	public void xdr_encode_string(String s) {
	
		byte b[];

        try {

            if (XDRStream.systemCharset == null) {
                b = s.getBytes();
            } else
                b = s.getBytes(XDRStream.systemCharset);

        } catch( Exception ex) {
            b = s.getBytes();
        }



		int n = b.length;
		xdr_encode_int(n);
		
		xdr_encode_string(s, n);

	}

	public String xdr_decode_string() throws RPCError {
	
		int n;
		
		n = xdr_decode_int();
		
		return xdr_decode_string(n);
	}
	
	//=========================================================================
	// setCodingCharSet
	// Set the character set used for transforming strings in bytearrays
	//=========================================================================

	public static void setCodingCharSet(String charset) {
		systemCharset = charset;
	}


    public byte[] getBuffer() {
        return buffer;
    }

    public int getAlloc_size() {
        return alloc_size;
    }

    public int getIn() {
        return in;
    }

    public int getOut() {
        return out;
    }
}
