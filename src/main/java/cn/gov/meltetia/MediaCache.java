/*
 * Decodes an image file scaled down to about a wanted width, at least 64 pixels.
 */
package cn.gov.meltetia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MediaCache{

	public static Bitmap loadImg(String path,int wantedWidth)
	{
		if(wantedWidth < 64)
			wantedWidth = 64;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path,opts);
		opts.inJustDecodeBounds = false;
		// Width 1000 for 320 gives 3, raised to 4. An unreadable file reports width -1, which
		// gives 1.
		int ratio = opts.outWidth / wantedWidth;
		if (ratio <= 0){
			ratio = 1;
		}
		if ((ratio * wantedWidth) < opts.outWidth) { // 向上取整
			ratio++;
		}
		opts.inSampleSize = ratio;
		return BitmapFactory.decodeFile(path,opts);
	}

}
