package cn.gov.meltetia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app as a user runs it, on Robolectric as the host. Settings, all optional:
 * -Dip -Dport -Duser -Dchannel (stored as the service's saved settings, so it logs in by itself),
 * -Dseconds (how long the main looper runs, default 10),
 * -Dpng (the picture of the window, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ImplicitServiceIntent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void run() throws Exception {
		if (System.getProperty("ip") != null)
			Host.saveSettings(System.getProperty("ip"), Integer.getInteger("port", ChanelService.DEFAULT_PORT),
					System.getProperty("user", ChanelService.DEFAULT_NAME), Integer.getInteger("channel", 0));
		MainActivity activity = Host.launch().get();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		View root = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		String png = System.getProperty("png", "target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("connected: " + Host.service.isConnected() + ", window: " + png);
	}
}
