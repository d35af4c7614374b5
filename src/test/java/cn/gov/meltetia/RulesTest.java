/*
 * Tests the wire format and error paths of Package, Channel, History and ChanelService's
 * keep-alive under Robolectric. The helpers turn a Package into the bytes its send writes and wrap
 * bytes back into a DataInputStream, so framing can be checked in memory. The socket tests use a
 * loopback ServerSocket as the far end and poll with Host.waitFor until the Handler or the service
 * reaches the expected state. Host.mount is called before any test touches temp or history files.
 */
package cn.gov.meltetia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Returns exactly the bytes send wrote to an in-memory stream; send's boolean result is
	 * ignored here.
	 */
	private static byte[] sent(Package p) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p.send(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	private static DataInputStream in(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/**
	 * Only type, user name and data are set, so tests that need mPeerName or mTempMediaRef assign
	 * them afterwards.
	 */
	private static Package pack(int type, String name, byte[] data) {
		Package p = new Package();
		p.mType = (byte) type;
		p.mUserName = name;
		p.mData = data;
		return p;
	}

	@Test
	public void packageFramingBothWays() throws IOException {
		// The last byte is non-zero, so a short or zero-filled read fails the array comparison.
		byte[] words = new byte[2500];
		words[2499] = 9;
		Package back = Package.receive(in(sent(pack(2, "张三", words))));
		assertEquals("张三", back.mUserName);
		assertArrayEquals(words, back.mData);
		// An empty user name still sends and comes back as the empty string.
		assertTrue(pack(2, "", words).send(new DataOutputStream(new ByteArrayOutputStream())));
		back = Package.receive(in(sent(pack(2, "", words))));
		assertEquals("", back.mUserName);
		assertArrayEquals(words, back.mData);

		Host.mount();
		String file = History.newTempName(8);
		Files.write(Paths.get(file), "悄悄话".getBytes(UTF_8));
		// With null data, the test expects send to stream the file at mTempMediaRef: the type
		// byte, then length-prefixed sender, peer and file content, and nothing after it, as read
		// returning -1 checks.
		Package voice = pack(8, "张三", null);
		voice.mPeerName = "李四";
		voice.mTempMediaRef = file;
		DataInputStream in = in(sent(voice));
		assertEquals(8, in.readByte());
		assertEquals("张三", new String(Package.readDataBuffer(in), UTF_8));
		assertEquals("李四", new String(Package.readDataBuffer(in), UTF_8));
		assertEquals("悄悄话", new String(Package.readDataBuffer(in), UTF_8));
		assertEquals(-1, in.read());
		// A missing media file must make send throw IOException rather than return false.
		voice.mTempMediaRef = file + ".gone";
		assertThrows(IOException.class, () -> sent(voice));

		// A type 0 frame is one zero byte with no name or data, and a type 2 package with empty
		// data is expected to write nothing at all.
		assertArrayEquals(new byte[] { 0 }, sent(pack(0, "张三", null)));
		assertEquals(0, sent(pack(2, "张三", new byte[0])).length);
	}

	@Test
	public void receiveRejectsUnknownTypesAndNegativeLengths() throws IOException {
		// An unknown type byte gives null, while a length of four 0xFF bytes (-1 as a big-endian
		// int) must throw.
		assertNull(Package.receive(in(new byte[] { 9 })));
		assertThrows(IOException.class, () -> Package.receive(in(new byte[] { 2, -1, -1, -1, -1 })));
	}

	@Test
	public void channelReportsStaleStreamsAndUnknownTypesAsErrors() throws Exception {
		// The Handler appends message codes while the waitFor lambdas read the list, so a
		// copy-on-write list is used.
		List<Integer> posted = new CopyOnWriteArrayList<Integer>();
		Channel channel = new Channel(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what);
			}
		});
		// Port 0 lets the system choose a free port; client is the Channel's end and peer is the
		// test's end.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket peer = server.accept()) {
			assertTrue(channel.startup(client));
			// One text frame from the peer is expected to yield exactly one 9875 message.
			pack(2, "李四", "你好".getBytes(UTF_8)).send(new DataOutputStream(peer.getOutputStream()));
			Host.waitFor(() -> posted.equals(List.of(9875)));

			// Passing a separate ReceiveThread with null data and an empty stream is expected to
			// post 5645 and set that thread's mGone; Host.idle runs the queued main-looper work
			// first.
			ReceiveThread old = new ReceiveThread(null, channel);
			channel.onReceiveResult(pack(2, "李四", null), null, new DataInputStream(InputStream.nullInputStream()), old);
			Host.idle();
			assertEquals(List.of(9875, 5645), posted);
			assertTrue(old.mGone);

			// A lone byte 9 is an unknown type: the test expects a third message, 5645, and the
			// channel going offline.
			peer.getOutputStream().write(9);
			Host.waitFor(() -> posted.size() == 3 && !channel.online());
			assertEquals(5645, (int) posted.get(2));
		}
	}

	@Test
	public void historyRoundTripFiltersAndRefusesOtherClasses() throws Exception {
		Host.mount();
		History.saveChatList(new ArrayList<History.ChatItem>(List.of(JobsTest.item(2, "张三", "你好", ""),
				JobsTest.item(1, "李四", "", "a.amr"), JobsTest.item(8, "王五", "", "b.amr"))));
		List<History.ChatItem> back = History.getLastestChatList(-1);
		assertEquals(3, back.size());
		assertEquals("你好", back.get(0).mWords);
		assertEquals("a.amr", back.get(1).mMediaRef);
		// Of the three saved items, getChatList and getTeamCallList are each expected to keep one,
		// the team-call entry exposing the type 1 item's media ref under "mediaRef".
		assertEquals(1, History.getChatList(back).size());
		assertEquals("a.amr", History.getTeamCallList(back).get(0).get("mediaRef"));
		assertEquals(1, History.getTeamCallList(back).size());

		// Overwriting the history file with a list holding a Date must make loading return an
		// empty list instead of throwing.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(History.getHistoryFile()))) {
			out.writeObject(new ArrayList<Object>(List.of(new Date())));
		}
		assertTrue(History.getLastestChatList(-1).isEmpty());
	}

	@Test
	public void missedHeartbeatsLeadToANewLogin() throws Exception {
		// The server never writes; a backlog of 2 leaves room for the reconnect, and the 10-second
		// timeout makes accept fail instead of hanging.
		try (ServerSocket silent = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(10000);
			Host.saveSettings("127.0.0.1", silent.getLocalPort(), "张三", 0);
			Host.mount();
			ChanelService service = Robolectric.buildService(ChanelService.class).create().get();
			Socket first = silent.accept();
			Host.waitFor(service::isConnected);
			DataInputStream in = new DataInputStream(first.getInputStream());
			byte[] login = new byte[in.readInt()];
			in.readFully(login);
			// The login frame is an int length followed by UTF-8 text: name, PART, the channel 0
			// from saveSettings, PART, "1".
			assertEquals("张三" + Channel.PART + "0" + Channel.PART + "1", new String(login, UTF_8));
			// keep-alive ticks that the server never answers: three heartbeats, then bye and a new login
			Handler keepAlive = ReflectionHelpers.getField(service, "mServiceHandler");
			// Starting at -1 discounts the final pass that reads the non-zero byte: bytes 0, 0, 0,
			// 7 take four passes and leave heartbeats at 3.
			int heartbeats = -1;
			int b;
			do {
				// Each 9882 tick, run by Host.idle, is expected to write one byte, and read blocks
				// until that byte arrives.
				keepAlive.sendEmptyMessage(9882);
				Host.idle();
				b = in.read();
				heartbeats++;
			} while (b == 0);
			assertEquals(7, b);
			assertEquals(3, heartbeats);
			// A second accepted connection shows that the service logged in again after sending
			// bye.
			Socket second = silent.accept();
			second.close();
			first.close();
		}
	}
}
