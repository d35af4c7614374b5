/*
 * Caches one person row's icon, name and call-button views; PersonListAdapter keeps it as the row
 * tag.
 */
package cn.gov.meltetia;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class PersonItemViewHolder {
	public ImageView image;
	public TextView name;
	public ImageButton call;
}
