package cn.gov.meltetia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, as a device plays it: mounted storage, ChanelService created and bound by its
 * action, MainActivity launched; and the stand-in channel server from stubs/.
 */
public class Host {

	/** A device accepts the implicit service intent for the app's old target; Robolectric doesn't. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ImplicitServiceIntent extends ShadowContextImpl {
		@Implementation
		protected void validateServiceIntent(Intent intent) {
		}
	}

	static ChanelService service;
	static final List<String> serverLog = new CopyOnWriteArrayList<String>();

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The service's saved settings, as a returning user has them. */
	static void saveSettings(String ip, int port, String name, int channel) {
		app().getSharedPreferences("info", 0).edit().putString("IP", ip).putInt("PORT", port)
				.putString("NAME", name).putString("GROUP", "" + channel).commit();
	}

	static void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		History.sBase = "";
		History.ensureHistoryBase();
	}

	static ActivityController<MainActivity> launch() {
		mount();
		return launch(Robolectric.buildService(ChanelService.class).create().get());
	}

	/** MainActivity launched, its bind by the action answered by that running service. */
	static ActivityController<MainActivity> launch(ChanelService running) {
		service = running;
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("org.gov.zhcg.chanelService"), new ComponentName(app(), ChanelService.class),
				service.onBind(null));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the stand-in as the README does and waits for its first line. */
	static Process server(int port, int httpPort, String... update) throws Exception {
		List<String> cmd = new java.util.ArrayList<String>(List.of(
				System.getProperty("java.home") + "/bin/java", "stubs/ChannelServer.java", "" + port, "" + httpPort));
		cmd.addAll(List.of(update));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		serverLog.clear();
		serverLog.add(out.readLine());
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					serverLog.add(line);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		return p;
	}
}
