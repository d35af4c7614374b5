/*
 * Backs a list of peer names, each row showing a star icon, the name and a call button. Pressing
 * and releasing the button posts a play or stop message to the given Handler with the row position
 * as arg1, which can be turned back into a name through getPeerNameByIndex.
 */
package cn.gov.meltetia;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

class PersonListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private Handler mHandler;
	public PersonListAdapter(Context context, Handler h) {
		this.mInflater = LayoutInflater.from(context);
		this.mHandler = h;
	}

	private List<String> mData = new ArrayList<String>();
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	public void clear()
	{
		mData.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces every name; with bUpdate false the list view is not notified until a later call
	 * does so.
	 */
	public void refresh(String []names, boolean bUpdate)
	{
		mData.clear();
		for(String n : names)
		{
			mData.add(n);
		}
		if(bUpdate)
		{
			notifyDataSetChanged();
		}
	}
	
	public String getPeerNameByIndex(int index)
	{
		return getItem(index);
	}

	@Override
	public String getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		return mData.size() <= position ? null : mData.get(position);
	}

	@Override
	public long getItemId(int arg0) {		
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PersonItemViewHolder holder ; 
		// Only a new row is inflated and has its widgets looked up; a recycled row takes the
		// holder from its tag.
		if(convertView == null) {              
			holder = new PersonItemViewHolder();
			
			convertView = mInflater.inflate(R.layout.personlistitem, null);     
			holder.image = convertView.findViewById(R.id.personicon);
			holder.name = convertView.findViewById(R.id.personname);  
			holder.call = convertView.findViewById(R.id.iBtnCall);  
			convertView.setTag(holder);       
		}else {    
			holder = (PersonItemViewHolder) convertView.getTag(); 
		}
		holder.image.setBackgroundResource(android.R.drawable.star_on);
		holder.name.setText(mData.get(position));
		
		// The listener is replaced on each bind so a recycled row reports its current position,
		// not the one it was built for.
		holder.call.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// start talking to this peer
					mHandler.obtainMessage(MainActivity.ActivityHandler.MSG_GLOBAL_LONG_PRESS_TEAM_CALL_PLAY, position, 0).sendToTarget();
					break;
					
				case MotionEvent.ACTION_UP:
					// stop talking to this peer
					mHandler.obtainMessage(MainActivity.ActivityHandler.MSG_GLOBAL_LONG_PRESS_TEAM_CALL_STOP, position, 0).sendToTarget();
					break;
				}
				// Returning false leaves the event unconsumed, so the button keeps its normal
				// touch handling.
				return false;
			}
			
		});
		
		return convertView;
	}
}
