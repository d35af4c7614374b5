/*
 * Starts ChanelService whenever a broadcast reaches this receiver, so the connection service runs
 * without the app being opened.
 */
package cn.gov.meltetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver  extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent it = new Intent(context, ChanelService.class);
		context.startService(it);

	}

}
