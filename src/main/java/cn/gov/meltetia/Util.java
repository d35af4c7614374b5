package cn.gov.meltetia;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * File, stream, time and message helpers shared by the channel, the service and the activity.
 */
public class Util {

	public static void postMessage(Handler h, int what, Object obj)
	{
		h.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * Hour, minute and second of now, e.g. "09:05:30" for ":".
	 */
	public static String getTime(String sep)
	{
		Calendar c = Calendar.getInstance();
		return String.format("%02d%s%02d%s%02d", c.get(Calendar.HOUR_OF_DAY), sep,
				c.get(Calendar.MINUTE), sep, c.get(Calendar.SECOND));
	}

	/**
	 * Year, month and day of today, e.g. "2013_04_09" for "_".
	 */
	public static String getDay(String sep)
	{
		Calendar c = Calendar.getInstance();
		return String.format("%04d%s%02d%s%02d", c.get(Calendar.YEAR), sep,
				c.get(Calendar.MONTH) + 1, sep, c.get(Calendar.DAY_OF_MONTH));
	}

	static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024 * 4];
		int len = in.read(buffer);
		while (len != -1)
		{
			out.write(buffer, 0, len);
			len = in.read(buffer);
		}
	}

	/**
	 * The whole file, or null when it can't be read.
	 */
	public static byte[] loadFromFile(String path)
	{
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Sends the file as one buffer of Package.writeDataBuffer. A file that can't be read fails the
	 * send, as the package's head has already gone out.
	 */
	public static boolean writeDataFromFile(DataOutputStream out, String path) throws IOException
	{
		byte[] data = loadFromFile(path);
		if (data == null)
			throw new IOException("can't read " + path);
		return Package.writeDataBuffer(out, data);
	}

	/**
	 * Reads one buffer of Package.readDataBuffer and writes it to path. The buffer is read before
	 * the file is opened, so the stream stays in step when the file can't be written.
	 */
	public static boolean dumpDataToFile(DataInputStream in, String path)
	{
		OutputStream out = null;
		try {
			byte[] data = Package.readDataBuffer(in);
			out = new FileOutputStream(path);
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Saves the picture at src, scaled to width pixels wide, as a JPEG at dst.
	 */
	public static boolean saveMyBitmap(String src, String dst, int width)
	{
		Bitmap bitmap = MediaCache.loadImg(src, width);
		if (bitmap == null)
			return false;
		if (bitmap.getWidth() != width)
			bitmap = Bitmap.createScaledBitmap(bitmap, width,
					bitmap.getHeight() * width / bitmap.getWidth(), true);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	public static void deleteFile(String path)
	{
		new File(path).delete();
	}

	/**
	 * Copies src to dst; an existing dst is replaced only when rewrite is set.
	 */
	public static boolean copyfile(String src, String dst, boolean rewrite)
	{
		if (new File(dst).exists() && !rewrite)
			return false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			copy(in, out);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	static void close(Closeable c)
	{
		if (c != null)
		{
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
