/*
 * Runs each user task end to end under Robolectric against the channel server started by
 * Host.server on a free port before each test and killed after it. Peer objects are raw socket
 * members that log in and trade Package frames with the app through that server. The helpers read
 * list rows through the adapters, pick menu items by title, press dialog buttons and hold the
 * record button while writing bytes into the recorder's output file. Host.waitFor polls the server
 * log, the service state or the lists, idling the main looper between checks, until the network
 * results arrive.
 */
package cn.gov.meltetia;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test for each thing a user does with the app, through MainActivity and ChanelService against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ImplicitServiceIntent.class)
public class JobsTest {

	/** Another member: a raw connection that logs in as Channel.login does. */
	static class Peer {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Peer(int port, String name, int channel) throws Exception {
			socket = new Socket("127.0.0.1", port);
			// A 10 second read timeout keeps a read from waiting forever when the expected package
			// never comes.
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			// The login frame is an int length and then the UTF-8 bytes of name, Channel.PART,
			// channel, Channel.PART and "1"; the length counts bytes, so "李四" adds 6, not 2.
			byte[] login = (name + Channel.PART + channel + Channel.PART + "1").getBytes(UTF_8);
			out.writeInt(login.length);
			out.write(login);
			// Waiting for the server's own log line makes sure it has registered this member
			// before the test goes on.
			Host.waitFor(() -> Host.serverLog.contains("login " + name + " channel " + channel));
		}

		/** The next package of that type; others are passed over. */
		Package next(int type) throws IOException {
			// Packages of other types are read and dropped; if the wanted type never comes, only
			// the read timeout ends the loop.
			while (true) {
				Package p = Package.receive(in);
				if (p.mType == type)
					return p;
			}
		}

		void send(int type, String name, String peer, byte[] data) throws IOException {
			Package p = new Package();
			p.mType = (byte) type;
			p.mUserName = name;
			p.mPeerName = peer;
			p.mData = data;
			p.send(out);
		}
	}

	/** The device's media store: answers the camera's file scan and gives the recorded video's path. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so a test can set the path before handing the result to the activity; every query
		 * returns it.
		 */
		static String video;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// The file scan is answered with a file Uri of the scanned path.
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever the Uri, the answer is one row holding the video path in the DATA column.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.VideoColumns.DATA });
			cursor.addRow(new Object[] { video });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Process server;
	private int port;
	private final List<Peer> peers = new ArrayList<Peer>();
	private MainActivity activity;

	@Before
	public void startServer() throws Exception {
		// Two ports are taken, the first for the channel and the second passed to the server as
		// its other port.
		port = Host.freePort();
		server = Host.server(port, Host.freePort());
		// Registering under the MediaStore authority routes the activity's media lookups to
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	private Peer peer(String name, int channel) throws Exception {
		Peer peer = new Peer(port, name, channel);
		peers.add(peer);
		return peer;
	}

	@After
	public void stopServer() throws InterruptedException {
		// Waiting for the process to end keeps it from outliving the test; switchChannel also
		// calls this before restarting the server on the same port.
		server.destroyForcibly().waitFor();
	}

	private void launch() {
		activity = Host.launch().get();
	}

	/** A returning user of channel 0, whom the service logs in by itself. */
	private void online(String name) throws Exception {
		// Saved settings make the service log in by itself; the wait ends once it is connected and
		// the user's own name is listed.
		Host.saveSettings("127.0.0.1", port, name, 0);
		launch();
		Host.waitFor(() -> Host.service.isConnected() && persons().contains(name));
	}

	private List<String> persons() {
		List<String> names = new ArrayList<String>();
		// Rows are built through the adapter, so names are read even when the ListView has laid
		// nothing out.
		for (int i = 0; i < adapter(R.id.OnlinePersonListView).getCount(); i++)
			names.add(text(R.id.OnlinePersonListView, i, R.id.personname));
		return names;
	}

	private Adapter adapter(int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter();
	}

	private View row(int listId, int position) {
		ListView list = activity.findViewById(listId);
		// A null convertView makes getView inflate a fresh row on every call.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(int listId, int position, int viewId) {
		return ((TextView) row(listId, position).findViewById(viewId)).getText().toString();
	}

	/** Picks the item that onPrepareOptionsMenu offers under that title. */
	private void menu(String title) {
		// onPrepareOptionsMenu fills the menu, the item is found by its title, and idling then
		// runs any work the selection posted.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findMenuItem(title));
		Host.idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Host.idle();
	}

	private int leftIcon() {
		// The window's left icon is looked up by its system id; its resource id tells
		// presence_online from presence_invisible.
		int id = Resources.getSystem().getIdentifier("left_icon", "id", "android");
		ImageView icon = activity.getWindow().getDecorView().findViewById(id);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static boolean pending(Object owner, String handler, String runnable) {
		// Reads the private Handler and Runnable fields by name and tells whether that runnable is
		// still queued, so a test can check that destroying the owner removed it.
		return ReflectionHelpers.<Handler>getField(owner, handler).hasCallbacks(ReflectionHelpers.getField(owner, runnable));
	}

	private static void touch(View v, int action) {
		// One MotionEvent at 0,0 with the given action, and then the looper is idled.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		Host.idle();
	}

	/** Holds the button while the microphone gives these bytes, then lets go. */
	private void talk(View button, byte[] voice) throws Exception {
		touch(button, MotionEvent.ACTION_DOWN);
		// The recorder exists only after ACTION_DOWN, so it is read here; writing the bytes to its
		// output file gives RecordEngine.stop a non-empty file to keep.
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mRecordEngine"), "mRecorder");
		Files.write(Paths.get(shadowOf(recorder).getOutputPath()), voice);
		touch(button, MotionEvent.ACTION_UP);
		// Runs the main looper 400 ms ahead so work posted with a delay after letting go also
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static ShadowSoundPool speaker() {
		// The SoundPool inside the service's play engine, read by field name.
		return shadowOf((SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getField(Host.service, "mPlayEngine"), "mPool"));
	}

	private static boolean played(String file) {
		// Marking the file loaded fires the pool's load listener, so a play that waits for loading
		// can happen before the check.
		speaker().notifyPathLoaded(file, true);
		return speaker().wasPathPlayed(file);
	}

	private static byte[] read(String file) throws IOException {
		return Files.readAllBytes(Paths.get(file));
	}

	/**
	 * The tests use type 1 for calls with a media file and type 2 for text with words.
	 */
	static History.ChatItem item(int type, String name, String words, String media) {
		History.ChatItem item = new History.ChatItem();
		item.mType = (byte) type;
		item.mName = name;
		item.mWords = words;
		item.mMediaRef = media;
		return item;
	}

	@Test
	public void launchShowsFourTabsOfflineAndTheSavedLists() throws Exception {
		Host.mount();
		History.saveChatList(new ArrayList<History.ChatItem>(List.of(item(2, "李四", "早上好", ""), item(1, "王五", "", "a.amr"),
				item(2, "李四", "晚安", ""))));
		launch();
		// Launching the activity also starts ChanelService.
		assertEquals(ChanelService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		for (String tab : new String[] { "呼叫", "信息", "历史", "在线" })
			assertNotNull(shadowOf(activity.getTabHost()).getSpecByTag(tab));
		// Before any login the window shows presence_invisible.
		assertEquals(android.R.drawable.presence_invisible, leftIcon());
		// The chat list shows the newest entry first, so the last saved "晚安" is row 0; the type 1
		// item goes to the call list instead.
		assertEquals("晚安", text(R.id.ChatListView, 0, R.id.chatcontent));
		assertEquals("早上好", text(R.id.ChatListView, 1, R.id.chatcontent));
		assertEquals("王五", text(R.id.TeamCallListView, 0, R.id.name));
	}

	private View loginForm() {
		menu("登陆");
		return shadowOf(dialog()).getView();
	}

	private static String field(View form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString();
	}

	private static void fill(View form, int port) {
		((EditText) form.findViewById(R.id.serverip)).setText("127.0.0.1");
		((EditText) form.findViewById(R.id.serverport)).setText("" + port);
		((EditText) form.findViewById(R.id.username)).setText("张三");
		((Spinner) form.findViewById(R.id.spChannel)).setSelection(2);
		click(dialog(), BUTTON_POSITIVE);
	}

	@Test
	public void loginFromTheDialog() throws Exception {
		ActivityController<MainActivity> screen = Host.launch();
		activity = screen.get();
		View form = loginForm();
		// The port field starts with the default; left empty, OK brings up an "错误" dialog.
		assertEquals("" + ChanelService.DEFAULT_PORT, field(form, R.id.serverport));
		((EditText) form.findViewById(R.id.serverport)).setText("");
		click(dialog(), BUTTON_POSITIVE);
		assertEquals("错误", shadowOf(dialog()).getTitle());
		form = loginForm();
		// A free port has no server behind it, so the login ends with the connection failure
		// message.
		fill(form, Host.freePort());
		Host.waitFor(() -> "错误".equals(shadowOf(dialog()).getTitle()));
		assertEquals("服务器连接失败。请查看网络设置或登录信息", shadowOf(dialog()).getMessage());

		form = loginForm();
		// The form shows the values last entered, channel 2 included.
		assertEquals("张三", field(form, R.id.username));
		assertEquals(2, ((Spinner) form.findViewById(R.id.spChannel)).getSelectedItemPosition());
		fill(form, port);
		Host.waitFor(() -> Host.service.isConnected());
		assertEquals(android.R.drawable.presence_online, leftIcon());
		Host.waitFor(() -> Host.serverLog.contains("login 张三 channel 2"));
		// A successful login stores the port in the "info" settings.
		assertEquals(port, Host.app().getSharedPreferences("info", 0).getInt("PORT", 0));
		screen.destroy();
		// After destroy the network check runnable is no longer queued.
		assertFalse(pending(activity, "mHandleNetworkCheck", "mKeepNetworkCheckRunable"));
	}

	@Test
	public void onlineUsersListedWithACallButton() throws Exception {
		peer("李四", 0);
		online("张三");
		Host.waitFor(() -> persons().equals(List.of("李四", "张三")));
		// The call button is present on row 1, the user's own row.
		assertNotNull(row(R.id.OnlinePersonListView, 1).findViewById(R.id.iBtnCall));
	}

	@Test
	public void textChat() throws Exception {
		Peer lisi = peer("李四", 0);
		Host.saveSettings("127.0.0.1", port, ChanelService.DEFAULT_NAME, 0);
		launch();
		activity.getTabHost().setCurrentTab(1);
		View send = activity.findViewById(R.id.ButtonSend);
		send.performClick();
		// An empty text box only gives a toast.
		assertEquals("请输入信息", ShadowToast.getTextOfLatestToast());

		EditText words = activity.findViewById(R.id.TextKeyin);
		words.setText("你好");
		send.performClick();
		assertEquals("您尚未登录。\n现在是否登录？", shadowOf(dialog()).getMessage());
		AlertDialog question = dialog();
		// Dismissing the question with back must not stop a later send from asking again in a new
		// dialog.
		question.onBackPressed();
		Host.idle();
		send.performClick();
		assertTrue(dialog() != question && dialog().isShowing());
		click(dialog(), BUTTON_POSITIVE);
		Host.waitFor(() -> Host.service.isConnected());
		send.performClick();
		// Once connected the words reach the peer as a type 2 package with UTF-8 data; then the
		// box is emptied and one chat row added.
		assertEquals("你好", new String(lisi.next(2).mData, UTF_8));
		Host.waitFor(() -> words.getText().length() == 0 && adapter(R.id.ChatListView).getCount() == 1);
		assertEquals("你好", text(R.id.ChatListView, 0, R.id.chatcontent));
	}

	@Test
	public void groupVoiceCall() throws Exception {
		Peer lisi = peer("李四", 0);
		online("张三");
		byte[] voice = "张三的声音".getBytes(UTF_8);
		talk(activity.findViewById(R.id.iBtnRecord), voice);
		assertTrue(speaker().wasResourcePlayed(R.raw.r1579));
		assertEquals(1, adapter(R.id.TeamCallListView).getCount());
		// The peer gets a type 1 package named for the sender, whose saved file holds exactly the
		// bytes the button recorded.
		Package call = lisi.next(1);
		assertEquals("张三", call.mUserName);
		assertArrayEquals(voice, read(call.mTempMediaRef));

		speaker().clearPlayed();
		// An incoming group call adds a row on top whose file holds the sent bytes; it is played
		// after R.raw.zi, while R.raw.kesou stays unplayed even once loaded.
		lisi.send(1, "李四", "", "李四的声音".getBytes(UTF_8));
		Host.waitFor(() -> adapter(R.id.TeamCallListView).getCount() == 2);
		assertEquals("李四", text(R.id.TeamCallListView, 0, R.id.name));
		String received = ((VoiceListAdapter) adapter(R.id.TeamCallListView)).getCallNameByIndex(0);
		assertArrayEquals("李四的声音".getBytes(UTF_8), read(received));
		assertTrue(speaker().wasResourcePlayed(R.raw.zi));
		assertTrue(played(received));
		speaker().notifyResourceLoaded(R.raw.kesou, true);
		assertFalse(speaker().wasResourcePlayed(R.raw.kesou));
	}

	@Test
	public void privateVoiceCall() throws Exception {
		Peer lisi = peer("李四", 0);
		online("张三");
		Host.waitFor(() -> persons().equals(List.of("李四", "张三")));
		byte[] voice = "悄悄话".getBytes(UTF_8);
		talk(row(R.id.OnlinePersonListView, 0).findViewById(R.id.iBtnCall), voice);
		// A call from an online user's row goes out as type 8, and the server logs sender,
		// receiver and byte count.
		Package call = lisi.next(8);
		assertEquals("张三", call.mUserName);
		assertArrayEquals(voice, read(call.mTempMediaRef));
		assertTrue(Host.serverLog.contains("type 8 from 张三 to 李四, " + voice.length + " bytes"));

		// The type 8 answer lands in the call list as its second row and is played.
		lisi.send(8, "李四", "张三", "回话".getBytes(UTF_8));
		Host.waitFor(() -> adapter(R.id.TeamCallListView).getCount() == 2);
		assertTrue(played(((VoiceListAdapter) adapter(R.id.TeamCallListView)).getCallNameByIndex(0)));
	}

	@Test
	public void replayACallFromTheHistory() throws Exception {
		Host.mount();
		// History.newTempName(1) only gives a name; the file need not exist for the replay button
		// to play it.
		String file = History.newTempName(1);
		History.saveChatList(new ArrayList<History.ChatItem>(List.of(item(1, "李四", "", file))));
		launch();
		row(R.id.TeamCallListView, 0).findViewById(R.id.view_btn).performClick();
		Host.idle();
		assertTrue(played(file));
	}

	/** Logged in, on the 信息 tab, picks that menu item; gives what it starts for a result. */
	private Intent capture(String title) throws Exception {
		// The user logs in first and switches to tab 1 before the menu item is picked.
		online("张三");
		activity.getTabHost().setCurrentTab(1);
		menu(title);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void photoIsScaledSentAndOpened() throws Exception {
		Peer lisi = peer("李四", 0);
		Intent camera = capture("拍照");
		String shot = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// A 1000 by 750 picture is taken; sent to the peer it is 320 wide, which makes it 750
			// × 320 / 1000 = 240 high, and the camera file is deleted.
			Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(320, BitmapFactory.decodeFile(lisi.next(3).mTempMediaRef).getWidth());
		assertFalse(new File(shot).exists());

		Host.waitFor(() -> adapter(R.id.ChatListView).getCount() == 1);
		assertNotNull(((ImageView) row(R.id.ChatListView, 0).findViewById(R.id.imgcontent)).getDrawable());
		((ListView) activity.findViewById(R.id.ChatListView)).performItemClick(null, 0, 0);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("image/*", viewer.getType());
		assertEquals(320, BitmapFactory.decodeFile(viewer.getData().getPath()).getWidth());
	}

	@Test
	public void videoIsCopiedSentAndOpened() throws Exception {
		Peer lisi = peer("李四", 0);
		Intent recorder = capture("视频");
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
		File recorded = new File(activity.getCacheDir(), "VID_0001.3gp");
		byte[] video = new byte[5000];
		// The last of the 5000 bytes is set, so a copy cut short fails the array compare.
		video[4999] = 7;
		Files.write(recorded.toPath(), video);
		MediaStoreProvider.video = recorded.getPath();
		Uri uri = Uri.parse("content://media/external/video/media/1");
		// The result only carries a content Uri; MediaStoreProvider.query turns it into the
		// recorded file's path.
		shadowOf(activity).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(uri));

		// The row is there at once with the video icon, the peer gets a type 4 copy, and the
		// viewer opens a file under History.sBase + "video/".
		assertEquals(1, adapter(R.id.ChatListView).getCount());
		ImageView icon = row(R.id.ChatListView, 0).findViewById(R.id.imgcontent);
		assertEquals(R.drawable.video, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertArrayEquals(video, read(lisi.next(4).mTempMediaRef));
		((ListView) activity.findViewById(R.id.ChatListView)).performItemClick(null, 0, 0);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("video/*", viewer.getType());
		assertTrue(viewer.getData().getPath().startsWith(History.sBase + "video/"));
	}

	@Test
	public void switchChannel() throws Exception {
		Peer lisi = peer("李四", 0);
		peer("王五", 1);
		online("张三");
		menu("切换频道");
		// Item 1 moves the user to channel 1, where 王五 is listed and 李四 is not.
		shadowOf(dialog()).clickOnItem(1);
		Host.waitFor(() -> persons().equals(List.of("王五", "张三")));
		// Reads 李四's type 6 packages until one carries the name 李四.
		while (!new String(lisi.next(6).mData, UTF_8).equals("李四"))
			;

		menu("切换频道");
		AlertDialog chooser = dialog();
		// The chooser is opened before the server stops, so the pick comes while disconnected; the
		// service must still log in to channel 2 on the restarted server.
		stopServer();
		Host.waitFor(() -> !Host.service.isConnected() && !Host.service.isConnecting());
		server = Host.server(port, Host.freePort());
		shadowOf(chooser).clickOnItem(2);
		Host.waitFor(() -> Host.serverLog.contains("login 张三 channel 2"));
	}

	@Test
	public void logoutStaysLoggedOut() throws Exception {
		online("张三");
		menu("注销");
		Host.waitFor(() -> Host.serverLog.contains("logout 张三"));
		assertFalse(Host.service.isConnected());
		assertEquals(android.R.drawable.presence_invisible, leftIcon());
		// Three minutes of looper time plus a real pause give any reconnect a chance to reach the
		// server; exactly one login line must remain.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		Thread.sleep(300);
		Host.idle();
		assertEquals(1, Host.serverLog.stream().filter(l -> l.startsWith("login 张三")).count());
	}

	@Test
	public void clearCacheEmptiesListsHistoryAndMedia() throws Exception {
		Host.mount();
		String voice = History.newTempName(1);
		Files.write(Paths.get(voice), new byte[] { 1 });
		History.saveChatList(new ArrayList<History.ChatItem>(List.of(item(2, "李四", "你好", ""), item(1, "李四", "", voice))));
		launch();
		menu("清空缓存");
		// Clearing empties both lists, the saved history and the call's media file.
		assertEquals(0, adapter(R.id.ChatListView).getCount());
		assertEquals(0, adapter(R.id.TeamCallListView).getCount());
		assertTrue(History.getLastestChatList(-1).isEmpty());
		assertFalse(new File(voice).exists());
	}

	@Test
	public void helpShowsTheHelpText() {
		launch();
		menu("帮助");
		assertEquals("帮助", shadowOf(dialog()).getTitle());
		// The help dialog shows the R.string.help text.
		assertEquals(activity.getString(R.string.help), shadowOf(dialog()).getMessage());
	}

	private byte[] installed() throws Exception {
		// Waits for an installer activity and returns the bytes of the file it points at, so the
		// test compares them with the served apk.
		Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		Intent installer = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		return read(installer.getData().getPath());
	}

	@Test
	public void updateFromTheMenuAndFromTheAdministrator() throws Exception {
		stopServer();
		File apk = new File(Host.app().getCacheDir(), "new.apk");
		Files.write(apk.toPath(), "新版本".getBytes(UTF_8));
		// The server is started with 8981 as its second port and the apk path as extra argument.
		server = Host.server(port, 8981, apk.getPath());
		Peer admin = peer("管理员", 0);
		online("张三");
		menu("更新");
		// Confirming the update dialog downloads the apk and hands it to the installer.
		click(dialog(), BUTTON_POSITIVE);
		assertArrayEquals(read(apk.getPath()), installed());

		Files.write(apk.toPath(), "再新版本".getBytes(UTF_8));
		// A type 1 package with the single byte 1 from "管理员" makes the app fetch and install
		// again, now the rewritten apk.
		admin.send(1, "管理员", "", new byte[] { 1 });
		assertArrayEquals(read(apk.getPath()), installed());
	}

	@Test
	public void networkSettings() {
		launch();
		menu("网络");
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		menu("拨号点");
		assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void bootStartsTheServiceWhichLogsInByItselfAndKeepsHistory() throws Exception {
		// With the server down at boot, the boot broadcast starts the service, whose first login
		// fails.
		stopServer();
		Host.saveSettings("127.0.0.1", port, "张三", 0);
		Host.mount();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertEquals(ChanelService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		ServiceController<ChanelService> boot = Robolectric.buildService(ChanelService.class).create();
		ChanelService service = boot.get();
		Host.waitFor(() -> !service.isConnecting());
		assertFalse(service.isConnected());

		server = Host.server(port, Host.freePort());
		// Two minutes of looper time let the service's delayed retry log in once the server is
		// back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Host.waitFor(() -> Host.serverLog.contains("login 张三 channel 0"));
		Peer lisi = peer("李四", 0);
		lisi.send(2, "李四", "", "在吗".getBytes(UTF_8));
		Host.waitFor(() -> service.getChatList().size() == 1);
		// An activity bound to the already running service shows the users and the message it got
		// earlier.
		activity = Host.launch(service).get();
		assertEquals(List.of("张三", "李四"), persons());
		assertEquals("在吗", text(R.id.ChatListView, 0, R.id.chatcontent));
		boot.destroy();
		stopServer();
		ServiceController<ChanelService> next = Robolectric.buildService(ChanelService.class).create();
		// A new service reads the saved history, so the message outlives the first service.
		assertEquals("在吗", next.get().getChatList().get(0).mWords);
		next.destroy();
		Host.waitFor(() -> !next.get().isConnecting());
		// After destroy the delayed startup connect is no longer queued.
		assertFalse(pending(next.get(), "mHandleDelayConnectWhenStartup", "mDelayConnectWhenStartupRunable"));
	}
}
