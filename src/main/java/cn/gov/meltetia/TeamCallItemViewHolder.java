/*
 * Groups one row's name, time, words, button and icon widgets as public, mutable fields.
 */
package cn.gov.meltetia;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

final class TeamCallItemViewHolder {
	public TextView name;
	public TextView time;
	public TextView words;
	public Button viewBtn;
	public ImageView icon;
}
