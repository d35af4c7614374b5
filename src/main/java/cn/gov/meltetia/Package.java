/*
 * Serializes and parses the packets exchanged over a DataOutputStream/DataInputStream pair: a type
 * byte, then, for types with a payload, a length-prefixed UTF-8 sender name and a body. send takes
 * the body from mTempMediaRef through Util, or from mData through writeDataBuffer. receive reads
 * the type and name, then saves media bodies to a temporary file named by History and reads other
 * bodies into mData. A Package is a mutable holder whose public fields are filled before send or
 * read after receive.
 */
package cn.gov.meltetia;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class Package {
	/**
	 * Type codes, each sent as the first byte of a package; send writes heartbeat and bye as that
	 * byte alone, while receive has no case for bye or unlisted codes and returns null for them.
	 */
	public static final byte PACKAGE_TYPE_HEART_BEAT = 0;
    public static final byte PACKAGE_TYPE_VOICE = 0x01;
    public static final byte PACKAGE_TYPE_STRING = 0x02;
    public static final byte PACKAGE_TYPE_PICTURE = 0x03;
    public static final byte PACKAGE_TYPE_VIDEO = 0x04;

    //control a channel to speak
    public static final byte PACKAGE_CHANGE_CHANNEL = 0x05;
    public static final byte PACKAGE_GROUP_USERS = 0x06;
    public static final byte PACKAGE_BYE = 0x07;
    public static final byte PACKAGE_VOICE_TO_PEER = 0x08;

    public byte mType = PACKAGE_TYPE_HEART_BEAT;
    public byte mData[] = null;

    //the name of a user.
    public String mUserName = "";
    public String mPeerName = "";

    //internal use for media data stored to a file.
    public String mTempMediaRef = null;

    /**
     * Returns false without writing anything when the type needs a body but neither mData nor
     * mTempMediaRef gives one, and also for PACKAGE_GROUP_USERS and unlisted codes.
     */
    public boolean send(DataOutputStream out) throws IOException {
        switch (mType) {
	        case PACKAGE_TYPE_HEART_BEAT :
	        case PACKAGE_BYE :
	        	out.writeByte(mType);
	        	out.flush();
	        	return true;
	        case PACKAGE_TYPE_VOICE :
	        case PACKAGE_TYPE_STRING :
	        case PACKAGE_TYPE_PICTURE :
	        case PACKAGE_TYPE_VIDEO :
	        case PACKAGE_CHANGE_CHANNEL :
	        case PACKAGE_VOICE_TO_PEER :
        		// && binds tighter than ||, so this holds when mData is non-empty or a file
        		// reference is set; a zero-length mData with no file fails.
        		if (null != mData && mData.length > 0
        				|| mTempMediaRef != null) {
        			out.writeByte(mType);

                    //send my name
        			byte [] tmp = mUserName.getBytes("UTF-8");
        			writeDataBuffer( out, tmp);

                    //send peer name
                    if(PACKAGE_VOICE_TO_PEER == mType)
                    {
                        tmp = mPeerName.getBytes("UTF-8");
                        writeDataBuffer( out, tmp);
                    }

        			//send real data
                    if (mTempMediaRef != null) {
                        writeDataFromFile(out,mTempMediaRef);
                    }
                    else {
                        writeDataBuffer(out,mData);
                    }
                    return true;
        		}
                return false;
        }
        return false;
    }
    
    private static final int PACKAGE_FRAME_SIZE = 990;
    
    public static boolean writeDataFromFile(DataOutputStream out, String path) throws IOException {
        return out != null ? Util.writeDataFromFile(out,path) : false;
    }

    public static boolean dumpDataToFile(DataInputStream in, String path) {
        return in != null ? Util.dumpDataToFile(in,path) : false;
    }

    /**
     * Writes a four-byte length, then the bytes in slices of at most 990, flushing after each;
     * 2000 bytes become the int 2000 and slices of 990, 990 and 20. A null buffer writes nothing
     * and returns false.
     */
    public static boolean writeDataBuffer(DataOutputStream out, byte [] buf) throws IOException {
        if(buf != null)
        {
            out.writeInt(buf.length);out.flush();
            int byteSended = 0;
            int unit;
            
            while(byteSended < buf.length)
            {
            	unit = Math.min(buf.length - byteSended, PACKAGE_FRAME_SIZE);
            	if(unit <= 0)
            	{
            		break;
            	}
            	out.write(buf, byteSended, unit);out.flush();
            	byteSended += unit;
            }            
            return true;
        }
        return false;
    }

    /**
     * Reads the length, rejects a negative one, then loops until exactly len bytes are gathered,
     * however the sender sliced them; a length of 0 skips the loop and yields an empty array.
     */
    public static byte [] readDataBuffer(DataInputStream in) throws IOException {
        int len = in.readInt();
        if(len < 0)
        {
        	throw new IOException("invalid buffer length: " + len);
        }
        int unit = Math.min(len, PACKAGE_FRAME_SIZE);
        ByteArrayOutputStream d = new ByteArrayOutputStream(unit);
        byte[] chunk = new byte[unit];
        int byteReaded = 0;
        while(byteReaded < len)
        {
        	// read may return fewer bytes than asked, so the count advances by n; a negative n
        	// means the stream ended mid-buffer.
        	int n = in.read(chunk, 0, Math.min(chunk.length, len - byteReaded));
        	if(n < 0)
        	{
        		throw new EOFException();
        	}
        	d.write(chunk, 0, n);
        	byteReaded += n;
        }
        return d.toByteArray();
    }

    /**
     * Blocks until a type byte arrives; a closed or truncated stream surfaces as an IOException
     * from the reads.
     */
    public static Package receive(DataInputStream in) throws IOException {
        Package p = new Package();

        p.mType = in.readByte();
        byte [] buf = null;
        switch (p.mType) {
            case PACKAGE_TYPE_VOICE:
            case PACKAGE_TYPE_STRING:
            case PACKAGE_TYPE_PICTURE:
            case PACKAGE_TYPE_VIDEO:
            case PACKAGE_CHANGE_CHANNEL:
            case PACKAGE_GROUP_USERS:
            case PACKAGE_VOICE_TO_PEER:
	        	{//get user name
	        		buf = readDataBuffer(in);
	        		p.mUserName = new String(buf, "UTF-8");
                    if(PACKAGE_TYPE_VIDEO == p.mType || PACKAGE_TYPE_PICTURE == p.mType
                            || PACKAGE_TYPE_VOICE == p.mType
                            || PACKAGE_VOICE_TO_PEER == p.mType)
                    {//receive media data blocks to a file.
                        // If dumping to the file fails, the reference is cleared, which
                        // ReceiveThread reports as a storage error.
                        p.mTempMediaRef = History.newTempName(p.mType);
                        if (!dumpDataToFile(in,p.mTempMediaRef)) {
                            p.mTempMediaRef = null;
                        }
                    }
                    else {
                        p.mData = readDataBuffer(in);break;//get data
                    }
	        	}
        		break;
            case PACKAGE_TYPE_HEART_BEAT :
        		break;
            default :
            	p = null;
            	break;//unknown
        }
        
        return p;
    }

}
