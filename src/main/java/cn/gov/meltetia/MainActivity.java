/*
 * A tabbed push-to-talk and messaging screen that binds to ChanelService, registers itself as the
 * service's listener, and routes the service's callbacks into three list adapters (voice calls,
 * chat items, online people) and a connection icon in the window's left corner. Each user action
 * (holding the record button, pressing send, picking a menu item, or returning from the camera)
 * becomes a send call on the service, guarded by isConnected(). When the service is not connected,
 * the screen offers a reconnect dialog, or, for captured media, schedules one delayed retry. Voice
 * recording starts on button down and, after release, keeps running for a short Handler delay
 * before it is stopped and sent. A self-reposting runnable keeps the icon in step with the
 * connection, and the capture paths are kept in SharedPreferences.
 */
package cn.gov.meltetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import cn.gov.meltetia.History.ChatItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends TabActivity implements OnTouchListener, ChannelServiceListener
{
	/**
	 * Channel names whose array index is the group byte: the login spinner position, the
	 * chooseGroup choice and Channel.sGroup all index into this array, so reordering it changes
	 * which group each name selects.
	 */
	private final String[] ZONES =
	{ "市局", "海曙", "江东", "江北", "鄞州", "镇海", "北仑", "考评员组" };
	private final int NETWORK_CHECK_DELAY = 1000;// 开始网络检查的延时时长
	private final int NETWORK_CHECK_INTERVAL = 10000;// 网络检查的间隔时长
	/**
	 * After the record button is released, recording keeps running for this many milliseconds
	 * before RecordEngine.stop() is called and the file is sent.
	 */
	private final int DELAY_VOICE_RECORD_TIME = 400;
	/**
	 * An image or video captured while offline is retried once after 3000 ms; if the service is
	 * still not connected then, the retry sends nothing and no further attempt is made.
	 */
	private final int DELAY_SEND_TIME = 3 * 1000;
	/**
	 * These titles are also the tab tags, and onTabChanged compares the tag against them to map
	 * each tab to the numbers 1 to 4.
	 */
	private final String TAB_CALL_TITLE = "呼叫";
	private final String TAB_CHAT_TITLE = "信息";
	private final String TAB_HISTORY_TITLE = "历史";
	private final String TAB_USER_TITLE = "在线";
	/**
	 * Item ids added in onPrepareOptionsMenu and dispatched in onOptionsItemSelected, so each id
	 * must be distinct.
	 */
	private final int MENU_LOGIN = 3;
	private final int MENU_LOGOUT = 4;
	private final int MENU_HELP = 5;
	private final int MENU_CHOOSE = 6;
	private final int MENU_CAMERA = 7;
	private final int MENU_VIDEO = 8;
	private final int MENU_CLEAR = 9;
	private final int MENU_APN = 10;
	private final int MENU_3G = 11;
	private final int MENU_NEWVERSION = 12;
	// tab
	private int mCurrentTab = 1;
	/***************************************************************************
	 * controls
	 **************************************************************************/
	private ActivityHandler mActivityHandler = null;
	private ImageButton mImageButton = null;
	private Button mButtonSend = null;
	private EditText mEditText = null;
	private VoiceListAdapter mVoiceListAdapter = null;// Entire history call list
	private ChatListAdapter mChatListAdapter = null;// Entire chat list
	private PersonListAdapter mPersonListAdapter = null;// Entire person list
	/**
	 * Set while the reconnect dialog from queryWhenLostConnection is on screen, so repeated
	 * failures show at most one dialog.
	 */
	private boolean mQueryDialogShowing = false;
	// record and play
	private boolean mRecordStarted = false;
	/**
	 * mDelaying is true from button release until the delayed stop runs, and onRecordButtonDown
	 * ignores presses while it is set. mRecordStarted is true only after RecordEngine.start
	 * succeeded, so a release with no running recording schedules nothing.
	 */
	private boolean mDelaying = false;
	/**
	 * Owned by this activity: created in onCreate and released in onDestroy.
	 */
	private RecordEngine mRecordEngine = null;
	/***************************************************************************
	 * activity member
	 **************************************************************************/
	private ChanelService mChanelService = null;
	/***************************************************************************
	 * Message
	 **************************************************************************/
	private ProgressDialog mBarWaitting = null;
	/***************************************************************************
	 * Listener
	 **************************************************************************/
	// Button
	private OnClickListener mSendButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The text stays in the box on every early exit; onSendResult clears it only after a
			// successful text send.
			if (mEditText == null)
				return;
			String msg = mEditText.getText().toString();
			if (msg == null || msg.equals(""))
			{
				toast("请输入信息");
				return;
			}
			// Offline sends are not queued; the user is asked to log in and must press send again.
			if (mChanelService == null || (!mChanelService.isConnected()))
				queryWhenLostConnection("您尚未登录。", "现在是否登录？");
			else
			{
				OnTextCaptured(msg);
			}
		}
	};
	/***************************************************************************
	 * Override Activity and Location Listener
	 **************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The handler and record engine are created before configUI because the voice and person
		// adapters are built with mActivityHandler. The stored capture paths are loaded last, so a
		// camera result that arrives after the activity was rebuilt still finds the path that
		// onDestroy stored.
		super.onCreate(savedInstanceState);
		// left icon shows the network status
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.main);
		mActivityHandler = new ActivityHandler();
		mRecordEngine = new RecordEngine();
		// configure ui
		configUI();
		// connect service here
		connectService();
		// load shared preferences
		loadSharedPreferences();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The network check is stopped first so the repeating runnable cannot post again into a
		// destroyed activity. disconnectService then clears the listener before unbinding, so no
		// callbacks reach this activity after it is gone.
		killNetworkCheck();
		storeSharedPreferences();
		disconnectService();
		if (mRecordEngine != null)
		{
			mRecordEngine.release();// no need anymore
		}
		mRecordEngine = null;
	}

	/***************************************************************************
	 * Override Connection and SendButton Listener
	 **************************************************************************/
	@Override
	public void onPreConnect()
	{
		// Any earlier progress dialog is dismissed before a new one is shown, so only one waiting
		// dialog is ever held in mBarWaitting.
		if (mBarWaitting != null)
			mBarWaitting.dismiss();
		mBarWaitting = ProgressDialog.show(this, "正在登录", "请等待", true, true);
	}

	@Override
	public void OnConnectResult(int result)
	{
		// dismiss message
		if (mBarWaitting != null)
			mBarWaitting.dismiss();
		mBarWaitting = null;
		// A negative result means failure, the convention used by each of the service callbacks
		// here.
		if (result < 0)
		{
			showMessageBox("错误", "服务器连接失败。请查看网络设置或登录信息");
			setNetworkStatus(false);
		}
		else
		{
			// my query
			startNetworkCheck();
			setNetworkStatus(true);
		}
	}

	@Override
	public void onReceiveResult(int result, ChatItem aChatItem, String extrInfo)
	{
		// A negative receive result marks the link offline and starts an automatic login with bMan
		// false; toConnectServer does nothing if a connection attempt is already running.
		if (result < 0)
		{
			// failure
			setNetworkStatus(false);
			toConnectServer(false);
		}
		else
		{
			// append date to history list
			if (aChatItem.mType == Package.PACKAGE_GROUP_USERS)
			{
				// Type 6 carries the online names in extrInfo, joined by Channel.PART, as
				// getFriends() does in onServiceConnected.
				String[] names = extrInfo.split(Channel.PART);
				// A true flag is passed to each adapter call in this method, as it is in the other
				// appendData and refresh calls in this class.
				if (mPersonListAdapter != null)
					mPersonListAdapter.refresh(names, true);
			}
			else if (aChatItem.mType == Package.PACKAGE_TYPE_VOICE
					|| aChatItem.mType == Package.PACKAGE_VOICE_TO_PEER)
			{
				// Group calls and calls to a single peer share the voice history list.
				if (mVoiceListAdapter != null)
					mVoiceListAdapter.appendData(aChatItem, true);
			}
			else if (aChatItem.mType == Package.PACKAGE_TYPE_STRING
					|| aChatItem.mType == Package.PACKAGE_TYPE_PICTURE
					|| aChatItem.mType == Package.PACKAGE_TYPE_VIDEO)
			{
				// Text, picture and video items share the chat list, whose item click opens
				// pictures and videos.
				if (mChatListAdapter != null)
					mChatListAdapter.appendData(aChatItem, true);
			}
		}
	}

	@Override
	public void onPreSend()
	{
		if (mBarWaitting != null)
			mBarWaitting.dismiss();
		// This dialog is dismissed in onSendResult whatever the result.
		mBarWaitting = ProgressDialog.show(this, "正在发送", "请等待", true, true);
	}

	@Override
	public void onSendResult(int result, int type)
	{
		// A failed send marks the link offline and offers a reconnect. A successful send clears
		// the input box only for text, so sending voice or media leaves any typed text in place.
		if (result < 0)
		{
			setNetworkStatus(false);
			queryWhenLostConnection("呼叫失败", "是否重连?");
		}
		else
		{
			toast("呼叫成功");
			if (type == Package.PACKAGE_TYPE_STRING && mEditText != null)
			{
				mEditText.setText("");
			}
		}
		if (mBarWaitting != null)
			mBarWaitting.dismiss();
		mBarWaitting = null;
	}

	/**
	 * Builds the outgoing item from the current user name and time, hands it to the service, and
	 * adds it to the voice list at once. When the service is missing or not connected it sends and
	 * appends nothing and returns false.
	 */
	private boolean OnVoiceCaptured(String peerName, String voiceFile, byte type)
	{
		boolean sent = false;
		if (mChanelService != null && mChanelService.isConnected())
		{
			// send voice pack
			sent = true;
			ChatItem aChatItem = new ChatItem();
			aChatItem.mName = Channel.sUserName;
			aChatItem.mTime = Util.getTime(":");
			aChatItem.mMediaRef = voiceFile;
			aChatItem.mType = type;
			// send func
			mChanelService.sendVoice(peerName, aChatItem);
			// add to history list
			mVoiceListAdapter.appendData(aChatItem, true);
		}
		return sent;
	}

	/**
	 * Same flow as OnVoiceCaptured but for video, and the item goes into the chat list. By
	 * contrast, OnTextCaptured and OnImageCaptured only hand the data to the service and add
	 * nothing to a list here.
	 */
	private boolean OnVideoCaptured(String videoFile)
	{
		boolean sent = false;
		if (mChanelService != null && mChanelService.isConnected())
		{
			// send video pack
			sent = true;
			ChatItem aChatItem = new ChatItem();
			aChatItem.mName = Channel.sUserName;
			aChatItem.mTime = Util.getTime(":");
			aChatItem.mMediaRef = videoFile;
			aChatItem.mType = Package.PACKAGE_TYPE_VIDEO;
			// send func
			mChanelService.sendVideo(aChatItem);
			// add to history list
			mChatListAdapter.appendData(aChatItem, true);
		}
		return sent;
	}

	private boolean OnTextCaptured(String text)
	{
		boolean sent = false;
		if (mChanelService != null && mChanelService.isConnected())
		{
			// send
			sent = true;
			mChanelService.sendText(text);
		}
		return sent;
	}

	private boolean OnImageCaptured(String imageFile)
	{
		boolean sent = false;
		if (mChanelService != null && mChanelService.isConnected())
		{
			sent = true;
			// send
			mChanelService.sendImage(imageFile);
		}
		return sent;
	}

	/**
	 * Sends the chosen group index (a ZONES position) to the service when connected; the offline
	 * case is handled in chooseGroup instead.
	 */
	private boolean OnGroupCaptured(byte which)
	{
		boolean sent = false;
		if (mChanelService != null && mChanelService.isConnected())
		{
			sent = true;
			// send
			mChanelService.sendGroup(which);
		}
		return sent;
	}

	public void onRecordButtonDown()
	{
		// A press during the post-release delay is ignored, so a new recording cannot start before
		// the previous one has been stopped.
		if (!mDelaying)
		{
			if (mChanelService == null || (!mChanelService.isConnected()))
				queryWhenLostConnection("您尚未登录。", "现在是否登录？");
			else
			{
				if (mChanelService != null)
				{
					// turn up the noise
					mChanelService.playNoiseToSpeak();
				}
				// voice
				onReadyToRecord();
			}
		}
	}

	private void onReadyToRecord()
	{
		// The flag is reset first, so a failed start leaves it false and the matching release does
		// nothing. Recording errors come back as MSG_RECORD_ERROR on mActivityHandler and are
		// shown as a toast.
		mRecordStarted = false;
		// start record
		if (mRecordEngine != null && mRecordEngine.start(History.newTempName(Package.PACKAGE_TYPE_VOICE), mActivityHandler,
				ActivityHandler.MSG_RECORD_ERROR))
		{
			mRecordStarted = true;
		}
	}

	public void onRecordButtonUp(String peerName)
	{
		// Clearing mRecordStarted here means repeated release events schedule only one delayed
		// stop.
		if (mRecordStarted)
		{
			mRecordStarted = false;
			mDelaying = true;
			// delay
			delayToRecordVoice(peerName);
		}
	}

	/**
	 * Runs after DELAY_VOICE_RECORD_TIME. The engine is stopped even when offline, so a recording
	 * is never left running. An empty last location means no file was produced, and nothing is
	 * sent.
	 */
	private void OnVoiceRecordDelayed(String peerName)
	{
		mDelaying = false;
		mRecordEngine.stop();
		if (mChanelService == null || (!mChanelService.isConnected()))
			queryWhenLostConnection("您尚未登录。", "现在是否登录？");
		else
		{
			String lastVoice = mRecordEngine.getLastTargetLocation();
			if (!lastVoice.equals(""))
			{
				// peerName "" (the record button) sends PACKAGE_TYPE_VOICE to the channel; a name
				// such as one taken from the online list sends PACKAGE_VOICE_TO_PEER to that
				// person.
				if (peerName.equals(""))
					OnVoiceCaptured(peerName, lastVoice, Package.PACKAGE_TYPE_VOICE);
				else
					OnVoiceCaptured(peerName, lastVoice, Package.PACKAGE_VOICE_TO_PEER);
			}
		}
	}

	public void onRecordError(String msg)
	{
		toast(msg);
	}

	public void onPlayError(String msg)
	{
		toast(msg);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The record button always releases with an empty peer name, so touches here are always
		// channel calls; peer calls come through the long-press messages in ActivityHandler.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				onRecordButtonDown();
				break;
			case MotionEvent.ACTION_UP:
				onRecordButtonUp("");
				break;
		}
		// Returning false leaves the event unconsumed, so the button still gets it for its own
		// handling.
		return false;
	}

	/***************************************************************************
	 * Service
	 **************************************************************************/
	private void letServiceOn()
	{
		// The service is started as well as bound, and an Android service that has been started
		// keeps running after this activity unbinds.
		Intent intent = new Intent(this, ChanelService.class);
		startService(intent);// 开启自定义服务
	}

	/**
	 * Binds only when no service reference is held yet. The bind uses an implicit action string,
	 * and the reference arrives later in sc.onServiceConnected.
	 */
	private void connectService()
	{
		if (mChanelService == null)
		{
			letServiceOn();
			Intent intent = new Intent("org.gov.zhcg.chanelService");
			bindService(intent, sc, Context.BIND_AUTO_CREATE);
		}
	}

	private void disconnectService()
	{
		if (mChanelService != null)
		{
			// Clearing the listener first stops the service from calling back into this activity
			// after it has unbound.
			mChanelService.setListener(null);
			unbindService(sc);
		}
	}

	private ServiceConnection sc = new ServiceConnection()
	{
		@Override
		// 此方法在bindService之后执行
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to ChanelService.MyBinder, so the service on the other end must
			// return that type.
			ChanelService aChanelService = ((ChanelService.MyBinder) service).getService();
			MainActivity.this.onServiceConnected(aChanelService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Dropping the reference makes every isConnected guard in this class treat the link as
			// absent until the service is bound again.
			mChanelService = null;
		}
	};

	public void onServiceConnected(ChanelService aChanelService)
	{
		// On bind, the service's stored items are split into chat rows and team-call rows and
		// loaded into the two lists. Only then is this activity registered as listener. If the
		// service is offline it logs in automatically; otherwise the icon, the repeating check and
		// the online list are brought up to date at once.
		mChanelService = aChanelService;
		if (mChanelService != null)
		{
			// refresh lists
			List<ChatItem> aList = mChanelService.getChatList();
			List<Map<String, Object>> aChatList = History.getChatList(aList);
			if (mChatListAdapter != null)
				mChatListAdapter.appendData(aChatList, true);

			List<Map<String, Object>> aTeamCallList = History.getTeamCallList(aList);
			if (mVoiceListAdapter != null)
				mVoiceListAdapter.appendData(aTeamCallList, true);

			// set listener
			mChanelService.setListener(this);

			// auto to connect
			if (!mChanelService.isConnected())
				mChanelService.autoLogin();
			else
			{
				// my query
				startNetworkCheck();
				setNetworkStatus(true);
				// getFriends() returns the online names as one string joined by Channel.PART.
				String[] names = mChanelService.getFriends().split(Channel.PART);
				if (mPersonListAdapter != null)
					mPersonListAdapter.refresh(names, true);
			}
		}
	}

	/***************************************************************************
	 * Implements
	 **************************************************************************/
	private void configUI()
	{
		// configure tabHost
		Resources res = this.getResources();
		// Tabs are added in this order, so index 0 is the call tab, followed by the chat, history
		// and online tabs.
		TabHost host = getTabHost();
		TabSpec spec = host.newTabSpec(TAB_CALL_TITLE).setIndicator(TAB_CALL_TITLE,
				res.getDrawable(android.R.drawable.ic_btn_speak_now)).setContent(R.id.tab1);
		host.addTab(spec);

		spec = host.newTabSpec(TAB_CHAT_TITLE).setIndicator(TAB_CHAT_TITLE,
				res.getDrawable(android.R.drawable.stat_notify_voicemail)).setContent(R.id.tab4);
		host.addTab(spec);

		spec = host.newTabSpec(TAB_HISTORY_TITLE).setIndicator(TAB_HISTORY_TITLE,
				res.getDrawable(android.R.drawable.ic_lock_idle_alarm)).setContent(R.id.tab5);
		host.addTab(spec);

		spec = host.newTabSpec(TAB_USER_TITLE).setIndicator(TAB_USER_TITLE,
				res.getDrawable(android.R.drawable.star_big_on)).setContent(R.id.tab6);
		host.addTab(spec);
		// switch
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabTitle)
			{
				// Maps the tab tag to the index kept in mCurrentTab; index 2 (the chat tab) gets
				// the extra camera and video menu items.
				if (tabTitle.equals(TAB_CALL_TITLE))
					onWhichTabShown(1);
				else if (tabTitle.equals(TAB_CHAT_TITLE))
					onWhichTabShown(2);
				else if (tabTitle.equals(TAB_HISTORY_TITLE))
					onWhichTabShown(3);
				else if (tabTitle.equals(TAB_USER_TITLE))
					onWhichTabShown(4);
			}
		});
		// mCurrentTab starts at 1, matching this first tab, because no tab change has been
		// reported yet.
		host.setCurrentTab(0);
		// ui parser# TextKeyin
		mEditText = this.findViewById(R.id.TextKeyin);
		// ButtonSend
		mButtonSend = this.findViewById(R.id.ButtonSend);
		if (mButtonSend != null)
			mButtonSend.setOnClickListener(mSendButtonListener);
		// record
		mImageButton = this.findViewById(R.id.iBtnRecord);
		if (mImageButton != null)
		{
			mImageButton.setEnabled(true);
			mImageButton.setOnTouchListener(this);
		}
		// history list
		mChatListAdapter = new ChatListAdapter(this);
		// The click listener is set on chatList outside the null check above.
		ListView chatList = this.findViewById(R.id.ChatListView);
		if (chatList != null)
		{
			chatList.setAdapter(mChatListAdapter);
		}
		chatList.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Each chat row is a map whose "mediaRef" holds a file path and whose "type" holds
				// the package type as a decimal string, parsed here into a byte.
				HashMap<String, String> map = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				String imgUrl = map.get("mediaRef");
				String sType = map.get("type");
				byte type = Byte.parseByte(sType);
				// Rows with no media path, such as plain text, do nothing on click.
				if (imgUrl != null && (!imgUrl.equals("")))
				{
					if (type == Package.PACKAGE_TYPE_PICTURE)
						openImage(imgUrl);
					else if (type == Package.PACKAGE_TYPE_VIDEO)
						openVideo(imgUrl);
				}
			}
		});
		// obtain teamCallList
		mVoiceListAdapter = new VoiceListAdapter(this, mActivityHandler);
		ListView callList = this.findViewById(R.id.TeamCallListView);
		if (callList != null)
		{
			callList.setAdapter(mVoiceListAdapter);
		}
		// person
		mPersonListAdapter = new PersonListAdapter(this, mActivityHandler);
		ListView personList = this.findViewById(R.id.OnlinePersonListView);
		if (personList != null)
		{
			personList.setAdapter(mPersonListAdapter);
		}
		// The icon starts offline and changes only after a connect result, a service bind or a
		// network check.
		setNetworkStatus(false);
	}

	void setNetworkStatus(boolean bOnline)
	{
		// Swaps the window's left icon between the platform's online and invisible presence
		// drawables.
		if (bOnline)// up online
		{
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.presence_online);
		}
		else
		{
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.presence_invisible);
		}
	}

	public void onWhichTabShown(int idx)
	{
		mCurrentTab = idx;
		// Hiding the keyboard on every tab switch keeps it from staying open over tabs that have
		// no text field.
		hideSIP();
	}

	/***************************************************************************
	 * Menu option
	 **************************************************************************/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt each time it opens, so it follows the current connection state and
		// tab; clearing it first stops items from piling up on each opening.
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		hideSIP();
		// 信息
		if (mCurrentTab == 2)
		{
			// 登入、网络
			if (mChanelService != null && mChanelService.isConnected())
			{
				menu.add(Menu.NONE, MENU_LOGOUT, 1, "注销").setIcon(
						android.R.drawable.ic_menu_revert);
				// 切换频道
				menu.add(Menu.NONE, MENU_CHOOSE, 2, "切换频道").setIcon(
						android.R.drawable.ic_menu_compass);
				// 拍照
				menu.add(Menu.NONE, MENU_CAMERA, 3, "拍照").setIcon(
						android.R.drawable.ic_menu_camera);
				// 视频
				menu.add(Menu.NONE, MENU_VIDEO, 4, "视频").setIcon(
						android.R.drawable.ic_menu_upload_you_tube);
			}
			else
			{
				// 登入
				menu.add(Menu.NONE, MENU_LOGIN, 1, "登陆").setIcon(
						android.R.drawable.ic_menu_myplaces);
				// 管理网络
				menu.add(Menu.NONE, MENU_3G, 2, "网络").setIcon(
						android.R.drawable.ic_menu_sort_by_size);
				// 拨号点
				menu.add(Menu.NONE, MENU_APN, 3, "拨号点").setIcon(
						android.R.drawable.ic_menu_mylocation);
			}
			// clear
			menu.add(Menu.NONE, MENU_CLEAR, 5, "清空缓存").setIcon(android.R.drawable.ic_menu_delete);
			// 帮助
			menu.add(Menu.NONE, MENU_HELP, 6, "帮助").setIcon(android.R.drawable.ic_menu_help);
			// 更新
			menu.add(Menu.NONE, MENU_NEWVERSION, 7, "更新").setIcon(
					android.R.drawable.ic_menu_rotate);
		}
		else
		{
			// 登入、网络
			if (mChanelService != null && mChanelService.isConnected())
			{
				// Other tabs get the same items, minus camera and video.
				menu.add(Menu.NONE, MENU_LOGOUT, 1, "注销").setIcon(
						android.R.drawable.ic_menu_revert);
				// 切换频道
				menu.add(Menu.NONE, MENU_CHOOSE, 2, "切换频道").setIcon(
						android.R.drawable.ic_menu_compass);

			}
			else
			{
				// 登入
				menu.add(Menu.NONE, MENU_LOGIN, 1, "登陆").setIcon(
						android.R.drawable.ic_menu_myplaces);
				// 管理网络
				menu.add(Menu.NONE, MENU_3G, 2, "网络").setIcon(
						android.R.drawable.ic_menu_sort_by_size);
				// 拨号点
				menu.add(Menu.NONE, MENU_APN, 3, "拨号点").setIcon(
						android.R.drawable.ic_menu_mylocation);
			}
			// clear
			menu.add(Menu.NONE, MENU_CLEAR, 5, "清空缓存").setIcon(android.R.drawable.ic_menu_delete);
			// 帮助
			menu.add(Menu.NONE, MENU_HELP, 6, "帮助").setIcon(android.R.drawable.ic_menu_help);
			// 更新
			menu.add(Menu.NONE, MENU_NEWVERSION, 7, "更新").setIcon(
					android.R.drawable.ic_menu_rotate);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true lets the menu be shown even though items are added only in
		// onPrepareOptionsMenu.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_LOGIN:
				login();
				break;
			case MENU_LOGOUT:
				logout(true);
				break;
			case MENU_CLEAR:
				clearTemp();
				break;
			case MENU_CHOOSE:
				chooseGroup("选择频道", ZONES);
				break;
			case MENU_HELP:
				help("帮助", this.getString(R.string.help));
				break;
			case MENU_CAMERA:
				invorkImageCapture();
				break;
			case MENU_VIDEO:
				invorkVideoRecord();
				break;
			case MENU_APN:
				openApnSetting();
				break;
			case MENU_3G:
				open3GSetting();
				break;
			case MENU_NEWVERSION:
				if (mChanelService != null)
					mChanelService.update(this);
				break;
		}
		// False is returned for every item, including the ones handled above.
		return false;
	}

	private void login()
	{
		// The form is prefilled from the current static settings: server IP and port from
		// ChanelService, and user name and group from Channel.
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.login, null);

		EditText ipText = view.findViewById(R.id.serverip);
		if (ipText != null)
			ipText.setText(ChanelService.mIP);
		EditText portText = view.findViewById(R.id.serverport);
		if (portText != null)
			portText.setText(ChanelService.mPort + "");
		EditText nameText = view.findViewById(R.id.username);
		if (nameText != null)
			nameText.setText(Channel.sUserName);
		Spinner aSpinner = view.findViewById(R.id.spChannel);
		if (aSpinner != null)
		{
			aSpinner.setPrompt("选择频道");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			for (String s : ZONES)
			{
				adapter.add(s);
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			aSpinner.setAdapter(adapter);
			// The spinner holds ZONES in order, so the current group byte is also the item
			// position to select.
			aSpinner.setSelection(Channel.sGroup);
		}
		new AlertDialog.Builder(this).setTitle("登陆").setView(view).setPositiveButton("确定",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						EditText ipText = view.findViewById(R.id.serverip);
						String ip = ipText.getText().toString();
						EditText nameText = view.findViewById(R.id.username);
						String username = nameText.getText().toString();
						Spinner aSpinner = view.findViewById(R.id.spChannel);
						// The selected position becomes the group byte, for example the third
						// entry gives group 2.
						byte channel = (byte) aSpinner.getSelectedItemPosition();
						EditText portText = view.findViewById(R.id.serverport);
						String sport = portText.getText().toString();
						int port;
						try
						{
							// A port that does not parse shows an error and returns before any
							// setting is changed, so the previous IP, name and group are kept.
							port = Integer.parseInt(sport);
						} catch (NumberFormatException e)
						{
							showMessageBox("错误", "服务器连接失败。请查看网络设置或登录信息");
							return;
						}
						// The static settings are updated and stored before connecting, because
						// toConnectServer reads ChanelService.mIP and mPort.
						ChanelService.mIP = ip;
						ChanelService.mPort = port;
						Channel.sUserName = username;
						Channel.sGroup = channel;
						if (mChanelService != null)
							mChanelService.storeSharedPreferences();
						toConnectServer(true);
					}
				}).show();
	}

	private void help(String title, String content)
	{
		showMessageBox(title, content);
	}

	private void logout(boolean mannal)
	{
		// The mannal flag is passed straight to the service; the icon is set offline whether or
		// not a service is bound.
		if (mChanelService != null)
			mChanelService.logout(mannal);
		setNetworkStatus(false);
	}

	private void clearTemp()
	{
		// Empties both visible history lists, then lets the service clear its own temporary data.
		mVoiceListAdapter.clear();
		mChatListAdapter.clear();
		if (mChanelService != null)
			mChanelService.clearTemp();
	}

	private void chooseGroup(String title, final String[] items)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.stat_sys_headset);
		// The dialog opens on the current group. Offline, a choice sets Channel.sGroup and logs in
		// with it; online, the choice is sent to the server through OnGroupCaptured and
		// Channel.sGroup is not changed here.
		builder.setSingleChoiceItems(items, Channel.sGroup, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// if not connected
				if (!mChanelService.isConnected())
				{
					Channel.sGroup = (byte) which;
					// login
					toConnectServer(true);
				}
				else
				{
					OnGroupCaptured((byte) which);
				}
			}
		});
		builder.setNegativeButton("取消", null).show();
	}

	/***************************************************************************
	 * Networker
	 **************************************************************************/
	void toConnectServer(boolean bMan)
	{
		// connect server use channel service
		if (mChanelService != null && (!mChanelService.isConnecting()))
		{
			if (mChanelService.isConnected())
			{
				// my query
				startNetworkCheck();
				setNetworkStatus(true);
			}
			else
				mChanelService.login(ChanelService.mIP, ChanelService.mPort, bMan);
		}
	}

	/**
	 * At most one reconnect dialog is shown at a time. The flag is cleared by its two buttons and
	 * by the back key.
	 */
	protected void queryWhenLostConnection(String title, String msg)
	{
		// show query dialog
		if (mChanelService != null && (!mChanelService.isConnecting()) && (!mQueryDialogShowing))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The title and the question are joined on two lines in the message body; the dialog's
			// own title stays fixed.
			builder.setMessage(title + "\n" + msg);
			builder.setTitle("重连询问");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mQueryDialogShowing = false;
					toConnectServer(true);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mQueryDialogShowing = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					mQueryDialogShowing = false;
				}
			});
			// The flag is set before show(), so a second call arriving while the dialog opens is
			// already blocked.
			mQueryDialogShowing = true;
			builder.create().show();
		}
	}

	private void showMessageBox(String title, String message)
	{
		// A one-button information dialog used for errors and for the help text.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/***************************************************************************
	 * Misc
	 **************************************************************************/
	private void hideSIP()
	{
		if (mEditText != null)
		{
			// Hides the keyboard using the text box's window token; nothing happens if the box was
			// not found in the layout.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	private void openApnSetting()
	{
		startActivity(new Intent(Settings.ACTION_APN_SETTINGS));
	}

	private void open3GSetting()
	{
		startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	private void openImage(String imgPath)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		Uri uri = Uri.parse("file://" + imgPath);
		intent.setDataAndType(uri, "image/*");
		startActivity(intent);
	}

	private void openVideo(String imgPath)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		// Same as openImage, but with the generic video type.
		Uri uri = Uri.parse("file://" + imgPath);
		intent.setDataAndType(uri, "video/*");
		startActivity(intent);
	}

	private void toast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/***************************************************************************
	 * Image
	 **************************************************************************/
	private static final int REQUEST_CAPTURE_IMAGE = 396;
	/**
	 * Request codes that onActivityResult uses to tell the camera result from the video result.
	 */
	private static final int REQUEST_CAPTURE_VIDEO = 397;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The image result carries no path: the camera wrote to mStrImgPath, which
		// invorkImageCapture chose before launching it. When offline, the send is retried once
		// after DELAY_SEND_TIME.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case REQUEST_CAPTURE_IMAGE:// 拍摄图片
				if (resultCode == RESULT_OK)
				{
					if (mChanelService != null && mChanelService.isConnected())
						OnImageCaptured(mStrImgPath);
					else
						delaySendImage(mStrImgPath);
				}
				break;
			case REQUEST_CAPTURE_VIDEO:// 拍摄视频
				if (resultCode == RESULT_OK)
				{
					// The returned content URI is resolved through MediaStore's DATA column to an
					// absolute path. The file is copied to a new temp name; if the copy fails, the
					// original path is sent instead.
					Uri uriVideo = data.getData();
					Cursor cursor = getContentResolver().query(uriVideo, null, null, null, null);
					if (cursor.moveToNext())
					{
						/* _data：文件的绝对路径 */
						String strVideoPath = cursor.getString(cursor
								.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
						// copy to local
						this.mStrVideoPath = History.newTempName(Package.PACKAGE_TYPE_VIDEO);
						if (!Util.copyfile(strVideoPath, mStrVideoPath, true))
							mStrVideoPath = strVideoPath;
						// send
						if (mChanelService != null && mChanelService.isConnected())
							OnVideoCaptured(mStrVideoPath);
						else
						{
							delaySendVideo(mStrVideoPath);
						}
					}
					// The cursor is closed whether or not a row was found.
					cursor.close();
				}
				break;
		}
	}

	/***************************************************************************
	 * SharedPreferences
	 **************************************************************************/
	private final String KEY_IMAGE = "IMAGE_PATH";
	/**
	 * Keys and file name of this activity's own preferences, separate from whatever the service
	 * stores.
	 */
	private final String KEY_VIDEO = "VIDEO_PATH";
	private final String PREFERENCE_NAME = "infoUI";
	/**
	 * Paths of the last image and video capture; empty means none.
	 */
	private String mStrImgPath = "";
	private String mStrVideoPath = "";

	private void loadSharedPreferences()
	{
		SharedPreferences user = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Missing keys load as empty strings, which the rest of the class treats as no path.
		mStrImgPath = user.getString(KEY_IMAGE, "");
		mStrVideoPath = user.getString(KEY_VIDEO, "");
	}

	public void storeSharedPreferences()
	{
		SharedPreferences perference = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = perference.edit();
		// Both branches write the current value, so an empty path overwrites any path stored
		// earlier; commit() writes synchronously.
		if (!mStrImgPath.equals(""))
			editor.putString(KEY_IMAGE, mStrImgPath); // 新建地址
		else
			editor.putString(KEY_IMAGE, "");
		if (!mStrVideoPath.equals(""))
			editor.putString(KEY_VIDEO, mStrVideoPath); // 新建地址
		else
			editor.putString(KEY_VIDEO, "");
		editor.commit();
	}

	private void invorkImageCapture()
	{
		// A new temp path is chosen before launch and passed as EXTRA_OUTPUT, so the camera saves
		// the full image there and onActivityResult only has to read mStrImgPath.
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mStrImgPath = History.newTempName(Package.PACKAGE_TYPE_PICTURE);
		File out = new File(mStrImgPath);
		Uri uri = Uri.fromFile(out);
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(imageCaptureIntent, REQUEST_CAPTURE_IMAGE);
	}

	private void invorkVideoRecord()
	{
		// No output path is given, so the recorder picks the location and onActivityResult looks
		// it up through the returned URI.
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
	}

	/***************************************************************************
	 * Runnables
	 **************************************************************************/
	private Handler mHandleNetworkCheck = new Handler();
	/**
	 * This only mirrors isConnected() into the icon and does not reconnect. It reposts itself
	 * every NETWORK_CHECK_INTERVAL (10 s).
	 */
	private Runnable mKeepNetworkCheckRunable = new Runnable()
	{
		public void run()
		{
			// do my job
			if (mChanelService != null && mChanelService.isConnected())
				setNetworkStatus(true);
			else
				setNetworkStatus(false);
			// set next interval
			mHandleNetworkCheck.postDelayed(this, NETWORK_CHECK_INTERVAL);
		}
	};

	void startNetworkCheck()
	{
		// Removing any pending run first means only one check chain ever runs. The first check
		// comes after 1 s, then every 10 s.
		killNetworkCheck();
		mHandleNetworkCheck.postDelayed(mKeepNetworkCheckRunable, NETWORK_CHECK_DELAY);
	}

	void killNetworkCheck()
	{
		// Removes the pending run; since each run reposts itself from inside run(), removing it
		// stops the whole chain.
		mHandleNetworkCheck.removeCallbacks(mKeepNetworkCheckRunable);
	}

	private Handler mHandleDelayRecordVoice = new Handler();

	void delayToRecordVoice(String peerName)
	{
		// Each release posts its own runnable carrying the peer name, so the name in force at
		// release time is the one used when the send happens.
		DelayRecordVoice aDelayRecordVoice = new DelayRecordVoice(peerName);
		mHandleDelayRecordVoice.postDelayed(aDelayRecordVoice, DELAY_VOICE_RECORD_TIME);
	}

	private Handler mHandleSendMedia = new Handler();

	void delaySendImage(String imageFile)
	{
		// Sends once after DELAY_SEND_TIME; OnImageCaptured itself drops the file if the service
		// is still offline then.
		DelaySendImageRunable aDelaySendImageRunable = new DelaySendImageRunable(imageFile);// 创建一个Runnable子类对象
		mHandleSendMedia.postDelayed(aDelaySendImageRunable, DELAY_SEND_TIME);
	}

	void delaySendVideo(String videoFile)
	{
		// Same single delayed retry as delaySendImage, but through OnVideoCaptured.
		DelaySendVideoRunable aDelaySendVideoRunable = new DelaySendVideoRunable(videoFile);// 创建一个Runnable子类对象
		mHandleSendMedia.postDelayed(aDelaySendVideoRunable, DELAY_SEND_TIME);
	}

	// 延时发布图片
	class DelaySendImageRunable implements Runnable
	{
		/**
		 * Path captured at scheduling time, so a later capture that changes mStrImgPath does not
		 * change what this retry sends.
		 */
		String mMediaFile = null;

		public DelaySendImageRunable(String file)
		{
			mMediaFile = file;
		}

		public void run()
		{
			OnImageCaptured(mMediaFile);
		}
	}

	// 延时发布视频
	class DelaySendVideoRunable implements Runnable
	{
		/**
		 * Path captured at scheduling time, independent of later changes to mStrVideoPath.
		 */
		String mMediaFile = null;

		public DelaySendVideoRunable(String file)
		{
			mMediaFile = file;
		}

		public void run()
		{
			OnVideoCaptured(mMediaFile);
		}
	}

	private class DelayRecordVoice implements Runnable
	{
		/**
		 * "" means a channel call; any other value is a peer name, as decided in
		 * OnVoiceRecordDelayed.
		 */
		String mPeerName = null;

		DelayRecordVoice(String peerName)
		{
			mPeerName = peerName;
		}

		public void run()
		{// 延时后停止录音并发送
			OnVoiceRecordDelayed(mPeerName);
		}
	}

	// 提示音播放完毕后通知开始录音
	class NoiseBeginToSpeak implements MediaPlayer.OnCompletionListener
	{
		/**
		 * Posts to the activity handler rather than calling onReadyToRecord directly, so recording
		 * starts on the handler's thread.
		 */
		public void onCompletion(MediaPlayer mp)
		{
			mActivityHandler.obtainMessage(ActivityHandler.MSG_BEGIN_TO_RECORD).sendToTarget();
		}
	}

	/***************************************************************************
	 * Inner for activity
	 **************************************************************************/
	class ActivityHandler extends Handler
	{
		/**
		 * Message codes shared with RecordEngine and with the voice and person adapters, which are
		 * given mActivityHandler; arg1 carries a list row index for the list messages.
		 */
		static final int MSG_RECORD_ERROR = 1030;
		static final int MSG_PLAY_ERROR = 1031;
		static final int MSG_GLOBAL_TEAM_CALL_PLAY = 3456;
		static final int MSG_GLOBAL_LONG_PRESS_TEAM_CALL_PLAY = 3425;
		static final int MSG_GLOBAL_LONG_PRESS_TEAM_CALL_STOP = 3426;

		static final int MSG_BEGIN_TO_RECORD = 1023;

		@Override
		public void handleMessage(Message msg)
		{
			// A long press on an online person starts recording as if the record button were
			// pressed, and the matching stop message turns row arg1 into a peer name, so that
			// recording goes to that person. A tap on the voice list turns row arg1 into a call
			// name, resolves it to a file path and asks the service to play it.
			int pos;
			switch (msg.what)
			{
				case ActivityHandler.MSG_RECORD_ERROR:
				{
					String szMsg = (String) msg.obj;
					MainActivity.this.onRecordError(szMsg);
					break;
				}
				case ActivityHandler.MSG_PLAY_ERROR:
				{
					String szMsg = (String) msg.obj;
					MainActivity.this.onPlayError(szMsg);
					break;
				}
				case ActivityHandler.MSG_GLOBAL_LONG_PRESS_TEAM_CALL_PLAY:
				{
					MainActivity.this.onRecordButtonDown();
					break;
				}
				case ActivityHandler.MSG_GLOBAL_LONG_PRESS_TEAM_CALL_STOP:
				{
					pos = msg.arg1;
					String peerName = MainActivity.this.mPersonListAdapter.getPeerNameByIndex(pos);
					MainActivity.this.onRecordButtonUp(peerName);
					break;
				}
				case ActivityHandler.MSG_GLOBAL_TEAM_CALL_PLAY:
				{
					pos = msg.arg1;
					String file = MainActivity.this.mVoiceListAdapter.getCallNameByIndex(pos);
					file = History.getRealFilePasition(Package.PACKAGE_TYPE_VOICE, file);
					if (MainActivity.this.mChanelService != null)
						MainActivity.this.mChanelService.play(file);
					break;
				}
				case ActivityHandler.MSG_BEGIN_TO_RECORD:
				{
					onReadyToRecord();
					break;
				}
			}
		}
	};
}
