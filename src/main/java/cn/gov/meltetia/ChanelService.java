/*
 * Runs a background chat client over a TCP socket managed through Channel, plus an in-app update
 * path. login() starts a ConnectAsyncTask; its result goes to OnConnectResult, which starts the
 * channel, logs in and starts a Timer whose ticks post WHAT_SEND_KEEPALIVE to ServiceHandler,
 * where heartbeats are sent. ServiceHandler also turns incoming message codes into onReceiveResult
 * calls, which update the chat list, play sounds and notify the listener. Login, send and receive
 * failure counters, reset on success, decide when autoLogin retries, and settings and history are
 * persisted through SharedPreferences and History.
 */
package cn.gov.meltetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChanelService extends Service{
	
	/**
	 * Used both as the file name requested from the server on port 8981 and as the file saved in
	 * the external storage root, so downLoadAPK and updateAPK must agree on it.
	 */
	private String UPDATE_SERVERAPK = "TeamCallClient.apk";	
	/**
	 * Only set when update() was given a context; dismissed and cleared by WHAT_UPDATEDISMISS on
	 * the handler thread.
	 */
	private ProgressDialog updatePD = null;
	
	/**
	 * With a context, asks the user first and shows a spinner before downloading on a new thread;
	 * with null, as from ServiceHandler, it downloads at once with no dialog. The download runs
	 * off the main thread because Android refuses network I/O there.
	 */
	public void update(final Context context) {

		if(context != null)
		{
			Dialog dialog = new AlertDialog.Builder(context).setTitle("软件更新")
	        .setPositiveButton("更新", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            	// Assigned before the thread starts, so the dismiss message posted by
	            	// downLoadAPK finds it.
	            	updatePD = new ProgressDialog(context);
	            	updatePD.setTitle("正在下载");
	            	updatePD.setMessage("请稍后...");
	            	updatePD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            	updatePD.show();
            		new Thread(){
            			public void run() {
            				downLoadAPK();
            			};
            		}.start();
	            }
		        })
		        .setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        })
		        .create();
			dialog.show();
		}
		else
		{
			new Thread(){
				public void run() {
					downLoadAPK();
				};
			}.start();
		}
	}
   
   /**
    * Streams the APK from mIP into external storage, replacing any older copy. Whatever happens,
    * the finally block closes the file and connection and posts WHAT_UPDATEDISMISS;
    * WHAT_UPDATEAPK, which opens the installer, is posted only when bRet became true after a full
    * copy and flush.
    */
   private boolean downLoadAPK(){
	   
	  String urlStr = "http://" + mIP + ":8981/" + UPDATE_SERVERAPK; 
	  boolean bRet = false;
	  OutputStream output = null;
	  HttpURLConnection conn = null;
	  try{
		URL url = new URL(urlStr);
		conn = (HttpURLConnection)url.openConnection();		
		String pathName = Environment.getExternalStorageDirectory() + "/" + UPDATE_SERVERAPK;//文件存储路径				
	
		File file = new File(pathName);				
		// Opened before the old file is deleted, so a server that cannot be reached throws here
		// and leaves the previous download in place.
		InputStream input = conn.getInputStream();			
		if(file.exists()){
			file.delete();//删除原文件				
		}
		file.createNewFile();//创建新文件				
		//文件输出流用于将数据写入文件
		output = new FileOutputStream(file);				
		//将下载的数据写入到文件中
		Util.copy(input, output);
		output.flush();//刷新
		bRet = true;
	  }
	  catch(MalformedURLException e){
		  e.printStackTrace();
	  }catch(IOException e){				
		  e.printStackTrace();				
	  }finally{				
		  try{
			  //关闭资源		
			  if (null != output)
				output.close();
		  }catch(IOException e){					
			  e.printStackTrace();					
		  }
		  
		  if (null != conn)
			  conn.disconnect();		
		  
		  // Posted through the handler because the progress dialog belongs to the main thread and
		  // this runs on the download thread.
		  mServiceHandler.obtainMessage(WHAT_UPDATEDISMISS).sendToTarget();
	  }
	  if(bRet)
		  mServiceHandler.obtainMessage(WHAT_UPDATEAPK).sendToTarget();
	  
	  return bRet;
   }
   
	/**
	 * Asks the system to open the downloaded file as a package archive; NEW_TASK is required
	 * because a Service has no activity task to start into.
	 */
	private void updateAPK(){
		//其次安装APK	
		Intent intent = new Intent(Intent.ACTION_VIEW);	
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		intent.setDataAndType(
				Uri.fromFile(new File 
				(Environment.getExternalStorageDirectory(),UPDATE_SERVERAPK)), 
				"application/vnd.android.package-archive");	
		startActivity(intent);
	}

	/**
	 * True only after OnConnectResult sees Channel.login() succeed; cleared by logout, bye and
	 * every send, receive and connect failure path.
	 */
	boolean mLogined = false;
	/**
	 * Guards login() against starting a second ConnectAsyncTask; set in login and cleared in
	 * onPostExecute.
	 */
	boolean mConnectAsyncTaskIng = false;
	private Timer mTimer = null;

	private Channel mChannel = null;
	private Socket mSocket = null;
	
	private List<History.ChatItem> mAllChatList = null;
	
	private String mAllFriends = "";

	private PlayEngine mPlayEngine = null;
	private ServiceHandler mServiceHandler = null;

	private PowerManager.WakeLock mWakeLock;
	
	public static final String DEFAULT_IP = "172.16.12.118";

	public static final int DEFAULT_PORT = 8990;
	public static final String DEFAULT_NAME = "未知";
	
	public static final int DEFAULT_IMAGE_WIDTH = 320;
	
	/**
	 * Milliseconds: 120000 before the startup retry, 1000 before the first keep-alive tick, then a
	 * tick every 30000.
	 */
	private final int DELAY_LOGIN_TIME = 2 * 60 * 1000,
			KEEP_ALIVE_DELAY = 1 * 1000,
			KEEP_ALIVE_INTERVAL = 30 * 1000;

	/**
	 * True from onPreExecute until onPostExecute of a ConnectAsyncTask; login and autoLogin skip
	 * while it is set.
	 */
	public boolean mIsConnectting = false;

	/**
	 * Opens the socket off the main thread and reports back on it; a failed connect yields null,
	 * which onPostExecute maps to result -1.
	 */
	class ConnectAsyncTask extends AsyncTask<String, Integer, Socket>
	{
		private String mIP = "";
		private int mPort = 0;

		public ConnectAsyncTask(String ip, int port)
		{
			this.mIP = ip; 
			this.mPort = port;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(mChannelServiceListener != null)
			{
				mChannelServiceListener.onPreConnect();
			}

			mIsConnectting = true;
		}

		@Override
		protected Socket doInBackground(String... params)
		{

			Socket aSocket = null;
			try
			{
				aSocket = new Socket(this.mIP, this.mPort);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return aSocket;

		}

		@Override
		protected void onPostExecute(Socket result)
		{
			super.onPostExecute(result);
			mIsConnectting = false;
			mConnectAsyncTaskIng = false;
			// Both connecting flags are cleared first, so later login attempts are not blocked
			// whatever the result.
			OnConnectResult((result != null) ? 0 : -1,result);
		}

	}


	/**
	 * Writes one Package to the channel output off the main thread. Heartbeats skip onPreSend and
	 * report only failures, so a successful keep-alive tick stays silent to the listener.
	 */
	class SendAsyncTask extends AsyncTask<String, Integer, Integer>{

		private Package mPackage;
		private DataOutputStream mOutput = null;


		public SendAsyncTask(Context context, DataOutputStream output, Package aPackage)
		{
			this.mOutput = output;
			this.mPackage = aPackage;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// 类型0为心跳包
			if(mPackage.mType != Package.PACKAGE_TYPE_HEART_BEAT)
			{
				if(mChannelServiceListener != null)
				{
					mChannelServiceListener.onPreSend();
				}
			}
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			try
			{
				// Sending on a channel that is no longer online counts as a failure like an
				// IOException, so onSendResult tears the session down.
				if(!mChannel.online())
					return -1;//逻辑错误
				mPackage.send(mOutput);
			}
			catch (IOException e)
			{
				return -1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if(mPackage.mType == Package.PACKAGE_TYPE_HEART_BEAT)
			{
				if(result < 0)
				{
					onSendResult(result, mPackage.mType);
				}
			}
			else
			{
				onSendResult(result, mPackage.mType);
			}

		}

	}

	
	/**
	 * Returned from onBind so clients bound in the same process can call the service object
	 * directly.
	 */
	public class MyBinder extends Binder
    {
        ChanelService getService()
        {  //获取Activity所关联的Service进程对象
        	return ChanelService.this;
        }
    }

	private final IBinder mBinder = new MyBinder();


	/**
	 * Runs on the Timer thread, so it only posts to ServiceHandler and the send happens on the
	 * handler's thread; when the channel is gone or offline it stops the keep-alive itself.
	 */
	class KeepAliveTimerTask extends TimerTask
	{
		public void run()
		{
			if(mChannel != null && mChannel.online())
			{
				if(mServiceHandler != null)
				{
					mServiceHandler.obtainMessage(WHAT_SEND_KEEPALIVE, null).sendToTarget();
				}
			}
			else
			{
				killKeepAlive();
			}
		}
	}


	KeepAliveTimerTask mTempKeepAliveTimerTask = null;

	/**
	 * Schedules one autoLogin attempt two minutes later; removing any pending run first keeps at
	 * most one queued.
	 */
	void delayConnectWhenStartup()
	{
		killDelayConnectWhenStartup();
		mHandleDelayConnectWhenStartup.postDelayed(mDelayConnectWhenStartupRunable, DELAY_LOGIN_TIME);

	}

	void killDelayConnectWhenStartup()
	{
		mHandleDelayConnectWhenStartup.removeCallbacks(mDelayConnectWhenStartupRunable);
	}

	/**
	 * Cancels any earlier timer before creating a new one, since a cancelled Timer cannot be
	 * rescheduled, and holds a wake lock while heartbeats run.
	 */
	void startKeepAlive()
	{
		killKeepAlive();
		acquireWakeLock();

		mTimer = new Timer();
		mTimer.schedule(new KeepAliveTimerTask(), KEEP_ALIVE_DELAY, KEEP_ALIVE_INTERVAL);
	}

	/**
	 * Resets the missed-heartbeat count so the next session starts from zero; also works when no
	 * timer exists.
	 */
	void killKeepAlive()
	{
		mHeartBeat = 0;
		releaseWakeLock();

		if (mTimer != null)
			mTimer.cancel();
	}

	/**
	 * 心跳超过次数后重新登入，否则发送心跳包
	 */
	private void OnHeartbeatCaptured()
	{
		// mHeartBeat counts ticks without any reply, since onHeartBeat zeroes it on each received
		// message; with the limit 2, three heartbeats go out unanswered and the fourth tick sees
		// 3, forcing logout and autoLogin.
		if(mHeartBeat > mHeartBeatLimited)
		{
			mHeartBeat = 0;
			killKeepAlive();
			logout(false);
			autoLogin();
		}
		else
		{
			Package aPackage = mChannel
					.buildHeartBeatPackage();
			new SendAsyncTask(this,
					mChannel.getOutputStream(), aPackage)
					.execute((String[]) null);

			mHeartBeat++;
		}
	}

	/**
	 * Only one lock is held at a time; releaseWakeLock nulls it so the next acquire creates a
	 * fresh one.
	 */
	private void acquireWakeLock()
	{
		if (mWakeLock == null)
		{
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm
					.newWakeLock(
							PowerManager.SCREEN_DIM_WAKE_LOCK,
							this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock()
	{
		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
			mWakeLock = null;

		}
	}

	/**
	 * Ignores results arriving after teardown or once a session is up. Success needs both
	 * Channel.startup and Channel.login; the listener gets 0, -2 when login fails, -3 when startup
	 * fails, or -1 when no socket was opened, and each failure bumps mLoginFailedCnt and stops
	 * keep-alive.
	 */
	private void OnConnectResult(int result, Socket sock)
	{
		if (mChannel == null || mChannel.online() || mLogined)
			return;

		if (result < 0 || sock == null)
		{
			mLogined = false;
			mLoginFailedCnt++;
			killKeepAlive();
			if(mChannel != null)
				mChannel.logout();
			if (mChannelServiceListener != null)
			{
				mChannelServiceListener.OnConnectResult(-1);
			}
		}
		else
		{
			mSocket = sock;
			boolean bRet = mChannel.startup(mSocket);
			if(bRet)
			{
				if(mChannel.login())
				{
					mLogined = true;
					mLoginFailedCnt = 0;
					startKeepAlive();
					if (mChannelServiceListener != null)
					{
						mChannelServiceListener.OnConnectResult(0);
					}
				}
				else
				{
					mLoginFailedCnt++;
					mLogined = false;
					killKeepAlive();
					if(mChannel != null)
						mChannel.logout();
					if (mChannelServiceListener != null)
					{
						mChannelServiceListener.OnConnectResult(-2);//login failed
					}
				}
			}
			else
			{
				mLogined = false;
				mLoginFailedCnt++;
				killKeepAlive();
				if(mChannel != null)
					mChannel.logout();
				if (mChannelServiceListener != null)
				{
					mChannelServiceListener.OnConnectResult(-3);//login failed
				}
			}
			
		}
	}





	/**
	 * A negative result is a lost connection: the session is dropped, and for the first nine
	 * consecutive failures the listener is told or, with no listener, autoLogin retries. From the
	 * tenth failure on, nothing retries until a package arrives and resets the count.
	 */
	private void onReceiveResult(int result, Package aPackage, String extrInfo)
	{
		if (result < 0)
		{
			mReceiveFailedCnt++;
			killKeepAlive();
			mLogined = false;
			if(mChannel != null)
				mChannel.logout();
			if(mReceiveFailedCnt < mReceiveFailedLimited)
			{
				if (mChannelServiceListener != null)
				{
					mChannelServiceListener.onReceiveResult(result, null, extrInfo);
				}
				else
				{
					autoLogin();
				}
			}
		}
		else
		{
			mReceiveFailedCnt = 0;

			History.ChatItem aChatItem = new History.ChatItem();
			aChatItem.mName = aPackage.mUserName;
			aChatItem.mTime = Util.getTime(":");
			aChatItem.mType = aPackage.mType;
			// A user-list package replaces the cached friends string and never enters chat
			// history.
			if(aPackage.mType == Package.PACKAGE_GROUP_USERS)
			{//用户列表

				mPlayEngine.playKeSou(this);
				String szGroupNames = "";
				try
				{
					szGroupNames = new String(aPackage.mData, "UTF-8");
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				mAllFriends = szGroupNames;
				if(mChannelServiceListener != null)
				{
					mChannelServiceListener.onReceiveResult(0, aChatItem, szGroupNames);
				}

			}
			else
			{

				//通知后播放铃声

				if(aPackage.mType == Package.PACKAGE_TYPE_VOICE || aPackage.mType == Package.PACKAGE_VOICE_TO_PEER)
				{
					mPlayEngine.playZi(this);
					mPlayEngine.play(this, aPackage.mTempMediaRef);
				}
				else if(aPackage.mType == Package.PACKAGE_TYPE_VIDEO
						|| aPackage.mType == Package.PACKAGE_TYPE_PICTURE
						|| aPackage.mType == Package.PACKAGE_TYPE_STRING)
				{
					mPlayEngine.playXinXi(this);
				}
				// Text is decoded into mWords; every other type keeps a media reference instead.
				if(aPackage.mType == Package.PACKAGE_TYPE_STRING)
				{
					try
					{
						aChatItem.mWords = new String(aPackage.mData, "UTF-8");
					} catch (UnsupportedEncodingException e)
					{
					}
				}
				else
				{
					aChatItem.mMediaRef = aPackage.mTempMediaRef;
				}

				// Incoming items are appended only here; outgoing voice and video add themselves
				// in sendVoice and sendVideo.
				mAllChatList.add(aChatItem);

				if(mChannelServiceListener != null)
				{
					mChannelServiceListener.onReceiveResult(0, aChatItem, null);
				}
			}
		}
	}

	/**
	 * Every send result reaches the listener, but only the first nine consecutive failures trigger
	 * autoLogin; a success resets the count.
	 */
	private void onSendResult(int result, int type)
	{
		if(result < 0)
		{
			mSendFailedCnt++;
			killKeepAlive();
			mLogined = false;
			if(mChannel != null)
				mChannel.logout();
		}
		else
		{
			mSendFailedCnt = 0;
		}
		if (mChannelServiceListener != null)
		{
			mChannelServiceListener.onSendResult(result, type);
		}
		if((result < 0) && (mSendFailedCnt < mSendFailedLimited))
		{

			autoLogin();
		}
	}

	private void onHeartBeat()
	{
		mHeartBeat = 0;
	}

	
	/**
	 * A manual logout sets mForbiddenAutoLogin so autoLogin stops until login is called with
	 * force. bye() must run first because it only sends while mLogined is still true, which this
	 * method clears.
	 */
	public void logout(boolean mannal)
	{
		if(mannal)
			mForbiddenAutoLogin = true;
		bye();
		if(mChannel != null)
			mChannel.logout();
		mSocket = null;
		mLogined = false;
	}

	/**
	 * Clears mLogined before writing so a send failure still leaves the session marked down; send
	 * errors are only printed.
	 */
	private void bye()
	{
		if (mChannel != null)
		{
			if (mLogined)
			{
				DataOutputStream aDataOutputStream = mChannel.getOutput();
				Package aPackage = mChannel.buildByePackage();
				try
				{
					mLogined = false;
					aPackage.send(aDataOutputStream);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return;
		}
	}
	
	/**
	 * Empties the in-memory history and saves the empty list, so the stored history is cleared as
	 * well.
	 */
	public void clearTemp()
	{
		
		mAllChatList.clear();
		History.saveChatList(mAllChatList);
		
		History.clearTemp();

	}

	public String getFriends()
	{
		return mAllFriends;
	}

	/**
	 * 获取聊天历史
	 */
	public List<History.ChatItem> getChatList()
	{
		return mAllChatList;
	}

	/**
	 * Passing null is treated as the client detaching, so settings and chat history are written
	 * out then.
	 */
	public void setListener(ChannelServiceListener l)
	{
		this.mChannelServiceListener = l;
		if(l == null)
		{//解除监听时保存配置和聊天记录
			storeSharedPreferences();
			History.saveChatList(mAllChatList);
		}
	}

	public boolean isConnected()
	{
		return (mLogined && mChannel != null && mChannel.online());
	}

	public boolean isConnecting()
	{
		return mIsConnectting;
	}

	public void playNoiseToSpeak()
	{
		mPlayEngine.playNoiseToSpeak(this);
	}

	public void play(String file)
	{
		mPlayEngine.play(this, file);
	}

	private int mLoginFailedCnt = 0;
	private final int mLoginFailedLimited = 10;
	private int mReceiveFailedCnt = 0;
	private final int mReceiveFailedLimited = 10;
	private int mSendFailedCnt = 0;
	private final int mSendFailedLimited = 10;
	private int mHeartBeat = 0;
	private final int mHeartBeatLimited = 2;

	private boolean mForbiddenAutoLogin = false;


	/**
	 * Every connection attempt passes here. force clears all failure counters and the
	 * manual-logout block; otherwise login stops once any counter passes its limit of 10. The old
	 * session is logged out before the new socket is opened.
	 */
	public void login(String ip, int port, boolean force)
	{
		if((isConnected()||isConnecting()) && (ip == mIP))//正在连接中或者已经连接上，此时不该再次去login
		{
			return;
		}

		if(mForbiddenAutoLogin && !force)
			return;

		if(force)
		{
			mReceiveFailedCnt = 0;
			mLoginFailedCnt = 0;
			mSendFailedCnt = 0;
			mForbiddenAutoLogin = false;
		}

		if(mLoginFailedCnt > mLoginFailedLimited)
			return;

		if(mReceiveFailedCnt > mReceiveFailedLimited)
			return;

		if(mSendFailedCnt > mSendFailedLimited)
			return;

		if(mConnectAsyncTaskIng)
		{
			return;
		}
		// Set here and cleared only in onPostExecute, so at most one connect task is in flight.
		mConnectAsyncTaskIng = true;
		logout(false);

		new ConnectAsyncTask(ip, port).execute((String[]) null);
	}

	
	/**
	 * 发送文字消息
	 * @param text
	 */
	public void sendText(String text)
	{
		// Like the other send methods, this builds the package on the calling thread and writes it
		// in a SendAsyncTask.
		Package aPackage = mChannel.buildMessagePackage(text);
		new SendAsyncTask(this,mChannel.getOutputStream(), aPackage).execute((String[]) null);

	}

	public void sendVoice(String peerName, History.ChatItem aChatItem)
	{
		Package aPackage = mChannel.buildMediaPackage(peerName, aChatItem.mMediaRef, aChatItem.mType, DEFAULT_IMAGE_WIDTH);
		new SendAsyncTask(this,mChannel.getOutputStream(), aPackage).execute((String[]) null);
		mPlayEngine.playZi(this);
		mAllChatList.add(aChatItem);


	}
	public void sendImage(String imageFile)
	{
		Package aPackage = mChannel.buildMediaPackage("", imageFile, Package.PACKAGE_TYPE_PICTURE, DEFAULT_IMAGE_WIDTH);
		new SendAsyncTask(this,mChannel.getOutputStream(), aPackage).execute((String[]) null);

	}

	public void sendVideo(History.ChatItem aChatItem)
	{
		Package aPackage = mChannel.buildMediaPackage("", aChatItem.mMediaRef, Package.PACKAGE_TYPE_VIDEO, DEFAULT_IMAGE_WIDTH);
		new SendAsyncTask(this,mChannel.getOutputStream(), aPackage).execute((String[]) null);
		mAllChatList.add(aChatItem);
	}
	
	/**
	 * Stores the group in the shared Channel.sGroup before sending, so storeSharedPreferences
	 * saves the choice even if the send fails.
	 */
	public void sendGroup(byte which)
	{
		Channel.sGroup = which;
		
		Package aPackage = mChannel.buildChangeChannelPackage(which);
		new SendAsyncTask(this,mChannel.getOutputStream(), aPackage).execute((String[]) null);
	}

	private ChannelServiceListener mChannelServiceListener = null;

	/**
	 * Retries only when not blocked by a manual logout, not already connecting or connected, and a
	 * real user name is set, meaning not null, empty or the default.
	 */
	public void autoLogin()
	{
		if(!mForbiddenAutoLogin && !isConnecting() && !isConnected() && 
				Channel.sUserName != null && !Channel.sUserName.equals(DEFAULT_NAME) && !Channel.sUserName.equals(""))
		{
			login(mIP, mPort, false);
		}
	}

	/**
	 * Static and shared with downLoadAPK, which fetches updates from the same host; loaded from
	 * and saved to preferences.
	 */
	public static String mIP = DEFAULT_IP;
	public static int mPort = DEFAULT_PORT;

	private final String PREFERENCE_NAME = "info";
	/**
	 * The group is stored as a string and parsed back with Byte.valueOf, while the port is stored
	 * as an int.
	 */
	private final String KEY_GROUP = "GROUP",
			KEY_IP = "IP",
			KEY_PORT = "PORT",
			KEY_NAME = "NAME";

	/**
	 * Order matters: preferences supply Channel.sUserName, mIP and mPort before autoLogin checks
	 * them, and the handler must exist before Channel receives it. The delayed attempt two minutes
	 * later covers a failed first try.
	 */
	@Override
	public void onCreate()
	{
		mLogined = false;
		super.onCreate();
		
		loadSharedPreferences();

		mPlayEngine = new PlayEngine();
		mPlayEngine.init(this);

		mServiceHandler = new ServiceHandler();


		mChannel = new Channel(mServiceHandler);
		
		mAllChatList =  History.getLastestChatList(-1);
		
		autoLogin();
		
		delayConnectWhenStartup();
		

	}


	/**
	 * Saves state first, then stops timers and the pending startup login, and logs out with manual
	 * set so autoLogin cannot restart; pending handler messages are dropped last so nothing queued
	 * is handled after teardown.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		storeSharedPreferences();
		History.saveChatList(mAllChatList);
		
		releaseWakeLock();

		killKeepAlive();
		killDelayConnectWhenStartup();

		if (mPlayEngine != null)
		{
			mPlayEngine.release();
		}
		mPlayEngine = null;

		if(mChannel != null)
		{
			logout(true);
		}
		mChannel = null;
		mServiceHandler.removeCallbacksAndMessages(null);

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}


	/****
	 * 处理延时登入
	 */
	private Handler mHandleDelayConnectWhenStartup = new Handler();
	/**
	 * Removes itself first, then tries autoLogin once; no further retry is scheduled from here.
	 */
	private Runnable mDelayConnectWhenStartupRunable = new Runnable()
	{
		@Override
		public void run()
		{
			killDelayConnectWhenStartup();
			//触发点1 CHANEL_SERVICE首次启动
			autoLogin();
		}
	};
	
	/**
	 * Defaults apply on first run: group 0, the default name, DEFAULT_IP and DEFAULT_PORT.
	 */
	private void loadSharedPreferences()
	{
		SharedPreferences user = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		Channel.sGroup = Byte.valueOf(user.getString(KEY_GROUP, "0"));
		Channel.sUserName = user.getString(KEY_NAME, DEFAULT_NAME);
		mIP = user.getString(KEY_IP, DEFAULT_IP);
		mPort = user.getInt(KEY_PORT, DEFAULT_PORT);
		
	}


	/**
	 * commit writes synchronously and returns once saved, before a caller such as onDestroy
	 * continues.
	 */
	public void storeSharedPreferences()
	{
		SharedPreferences perference = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = perference.edit();
		editor.putString(KEY_GROUP, String.valueOf(Channel.sGroup));
		editor.putString(KEY_NAME, Channel.sUserName);
		editor.putString(KEY_IP, mIP);
		editor.putInt(KEY_PORT, mPort);
		editor.commit();
		
	}

	/**
	 * Internal message codes, kept apart from the numeric codes of received packages handled in
	 * ServiceHandler.
	 */
	private final static int WHAT_SEND_KEEPALIVE = 9882,
			WHAT_UPDATEAPK = 9883, WHAT_UPDATEDISMISS = 9884;
	
	/**
	 * Created in onCreate on the main thread, so every case here runs on it. Every
	 * received-package case and 9881 reset the missed-heartbeat count through onHeartBeat.
	 */
	class ServiceHandler extends Handler
	{

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// 收到的消息包
			case 	9876:
			{
				onHeartBeat();
				Package aPackage = (Package) msg.obj;
				onReceiveResult(0, aPackage, null);
			}
			break;
			case 	9875:
			case 	9879:
			case 	9877:
			case 	9880:
			{
				onHeartBeat();
				Package aPackage = (Package) msg.obj;
				// 管理员发来的9877消息触发软件更新
				if(msg.what == 9877
						&& !Channel.sUserName.equals("管理员")
						&& aPackage.mUserName.equals("管理员"))
				{
					// Passing null downloads without asking, because the service has no UI context
					// to show a dialog in.
					update(null);
				}
				else
					onReceiveResult(0, aPackage, null);
			}
			break;
			// 5645 carries an error string instead of a package and is reported as a receive
			// failure.
			case 	5645:
			{
				String szMsg = (String)msg.obj;
				onReceiveResult(-1, null, szMsg);
			}
			break;

			case 	9881:
			{
				onHeartBeat();
			}
			break;
			case    WHAT_SEND_KEEPALIVE://发送心跳包
			{
				OnHeartbeatCaptured();
			}
			break;
			
			case 	WHAT_UPDATEAPK:
			{
				updateAPK();
			}
			break;
			case 	WHAT_UPDATEDISMISS:
			{
				if(updatePD != null)
				{
					updatePD.dismiss(); //关闭ProgressDialog   
				}
				updatePD = null;
			}
			break;
			default:
				break;
			}
		}
	}

}
