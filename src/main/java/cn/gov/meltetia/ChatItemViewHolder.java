/*
 * Holds one chat row's views so a recycled row skips the lookups, plus its type.
 */
package cn.gov.meltetia;

import android.widget.ImageView;
import android.widget.TextView;

final class ChatItemViewHolder { 
    public ImageView mediaRef;
    public TextView words; 
    public TextView time; 
    public TextView name; 
    public byte type;
}
