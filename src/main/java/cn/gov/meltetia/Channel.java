/*
 * Keeps one socket connection to a chat server and turns what arrives into Handler messages.
 * startup wraps the socket's streams and starts a ReceiveThread that reports each package through
 * onReceiveResult, and login then writes a length-prefixed record. The build methods fill Package
 * objects stamped with the static user name. doRelease closes everything and flags the receive
 * thread, so its later callbacks count as stale.
 */
package cn.gov.meltetia;

import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class Channel implements ReceiveThreadListenner{


	public final static String PART = "@n1b2z3h4c5g@";
	
	private Handler mHandler = null;
	
	private Socket mSocket = null;	
	private DataInputStream mInput = null;
	private DataOutputStream mOutput = null;
	
	private ReceiveThread mReceiveThread = null;
	
	/**
	 * Shared by all instances: login sends both, and every build method stamps sUserName.
	 */
	public static byte sGroup = 0;
	public static String sUserName = "未知";

	public Channel(Handler h)
	{
		mHandler = h;
	}

	public void logout()
	{
		doRelease();
	}
	
	/**
	 * Turns false once the receive thread ends, even while the socket fields are still set.
	 */
	public boolean online() {
		return (mSocket != null && 
				mSocket.isConnected() && 
				mInput != null && 
				mOutput != null && 
				mReceiveThread != null && 
				mReceiveThread.isAlive()
				);
	}

	public boolean login() {
		boolean bRet = false;
		if (online()) {
			// For user amy in group 3 the record is amy, PART, 3, PART, 1, encoded in the platform
			// default charset.
			String szLoginInfo = sUserName + PART + sGroup + PART + "1";
			byte[] buf = szLoginInfo.getBytes();
			int iReqLen = buf.length;
			try {
				// A four-byte big-endian length goes first, then the bytes. The output is
				// buffered, so nothing goes out before the flush. A write failure returns false.
				mOutput.writeInt(iReqLen);
				mOutput.write(buf, 0, iReqLen);
				mOutput.flush();
				bRet = true;
			} catch (IOException e) {
			}
		}
		return bRet;
	}
	
	public DataOutputStream getOutputStream()
	{
		return online() ? mOutput : null;
	}
	
	public Package buildChangeChannelPackage(byte channel)
	{
		Package aPackage = new Package();
		aPackage.mUserName = sUserName;
		// Signed decimal text: 5 becomes "5" and -1 becomes "-1".
		String sChannel = "" + channel;
		byte[] value = null;
		try {
			value = sChannel.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aPackage.mData = value;
		aPackage.mType = Package.PACKAGE_CHANGE_CHANNEL;
		return aPackage;
	}
	
	public Package buildHeartBeatPackage()
	{
		Package aPackage = new Package();
		aPackage.mUserName = sUserName;
		aPackage.mData = null;
		aPackage.mType = Package.PACKAGE_TYPE_HEART_BEAT;
		return aPackage;
	}
	
	public Package buildByePackage()
	{
		Package aPackage = new Package();
		aPackage.mUserName = sUserName;
		aPackage.mData = null;
		aPackage.mType = Package.PACKAGE_BYE;		
		return aPackage;
	}
	
	public Package buildMessagePackage(String message)
	{
		Package aPackage = new Package();
		aPackage.mUserName = sUserName;
		try {
			aPackage.mData = message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		aPackage.mType = Package.PACKAGE_TYPE_STRING;
		return aPackage;
	}
	
	public Package buildMediaPackage(String peerName, String file, byte type, int width)
	{
		Package aPackage = new Package();
		aPackage.mUserName = sUserName;
		aPackage.mPeerName = peerName;
		// Pictures are re-saved at the given width into a new image/ temp file, and the source is
		// deleted on success or kept otherwise. Videos keep their path, and other types are read
		// into mData instead.
		if(type == Package.PACKAGE_TYPE_VIDEO || type == Package.PACKAGE_TYPE_PICTURE){
			if(type == Package.PACKAGE_TYPE_PICTURE){
				String strImgPath = History.newTempName(Package.PACKAGE_TYPE_PICTURE);
				boolean bRet = Util.saveMyBitmap(file,strImgPath,width);
				if(bRet){
					aPackage.mTempMediaRef = strImgPath;
					Util.deleteFile(file);
				}else{
					aPackage.mTempMediaRef = file;
				}
			}else{
				aPackage.mTempMediaRef = file;
			}
		}else{
			aPackage.mData = Util.loadFromFile(file);
		}
		aPackage.mType = type;		
		return aPackage;
	}
	
	@Override
	public void onReceiveResult(Package aPackage,
			String errInfo, DataInputStream aDataInputStream, ReceiveThread aReceiveThread) {
		// A callback from a thread of an earlier connection is flagged gone so that it stops
		// reporting.
		if(!online() || aDataInputStream != mInput){
			//maybe the ReceiveThread is from the old input source, so make it gone.
			if(aReceiveThread != null){
				aReceiveThread.mGone = true;
			}
		}
		// Stale results and a null package both post 5645 with errInfo. Types with no branch below
		// post nothing.
		if(aPackage == null || aDataInputStream != mInput)
		{
			Util.postMessage(mHandler, 5645, errInfo);
		}
		else
		{
			if(aPackage != null){
				if(aPackage.mType == Package.PACKAGE_TYPE_HEART_BEAT){
					/*The Heartbeat which receiver send with response*/
					Util.postMessage(mHandler, 9881, aPackage);
				}else if(aPackage.mType == Package.PACKAGE_TYPE_VOICE){
					Util.postMessage(mHandler, 9877, aPackage);
				}else if(aPackage.mType == Package.PACKAGE_VOICE_TO_PEER){
					Util.postMessage(mHandler, 9877, aPackage);
				}else if(aPackage.mType == Package.PACKAGE_TYPE_STRING){
					Util.postMessage(mHandler, 9875, aPackage);
				}else if(aPackage.mType == Package.PACKAGE_TYPE_PICTURE){
					Util.postMessage(mHandler, 9876, aPackage);
				}else if(aPackage.mType == Package.PACKAGE_TYPE_VIDEO){
					Util.postMessage(mHandler, 9879, aPackage);
				}else if(aPackage.mType == Package.PACKAGE_GROUP_USERS){
					Util.postMessage(mHandler, 9880, aPackage);
				}
			}
		}
	}
	
	public boolean startup(Socket aSocket)
	{
		boolean bRet = false;
		// Releasing first flags any earlier thread, so its callbacks fail the stream check in
		// onReceiveResult.
		logout();
		if(aSocket != null)
		{
			mSocket = aSocket;
			try {				
				mInput = new DataInputStream(mSocket.getInputStream());
				mOutput = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
			} catch (IOException e) {
				// Releases the half-built state so that online stays false.
				logout();
				return false;
			}
			mReceiveThread = new ReceiveThread(mInput, this);
			mReceiveThread.start();
			bRet = true;
		}
		return bRet;
	}

	public void doRelease()
	{
		if(mSocket != null)
		{
			try {
				// Closing the socket closes its streams too, so a read blocked in the receive
				// thread fails instead of waiting.
				mSocket.close();
			} catch (IOException e1) {
			}
			mSocket = null;
		}
		
		if(mInput != null)
		{
			try {
				mInput.close();
			} catch (IOException e) {
			}						
			mInput = null;
		}

		if(mOutput != null)
		{
			try {
				mOutput.close();
			} catch (IOException e) {
			}						
			mOutput = null;
		}

		
		if(mReceiveThread != null)
		{
			mReceiveThread.mGone = true;
			mReceiveThread = null;
		}
	}

	public DataOutputStream getOutput() {
		return mOutput;
	}
}
