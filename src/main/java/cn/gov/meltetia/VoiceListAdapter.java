/*
 * Keeps the call history as a list of row maps in mData, index 0 the newest, and binds each to an
 * inflated row showing icon, name and time. Both appendData forms insert at the front, so new
 * calls appear on top. Each row's replay button posts MSG_GLOBAL_TEAM_CALL_PLAY to the handler
 * with the row position as arg1, and the receiver can turn that position into the call's file with
 * getCallNameByIndex.
 */
package cn.gov.meltetia;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The call history; rows are kept newest first.
 */
class VoiceListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Handler mHandler;
    List<Map<String,Object>> mData = new ArrayList<Map<String,Object>>();

    public VoiceListAdapter(Context context, Handler h) {
        this.mInflater = LayoutInflater.from(context);
        this.mHandler = h;
    }

    public void clear()
    {
    	mData.clear();
    	notifyDataSetChanged();
    }

    /**
     * Rows as History.getTeamCallList gives them, newest first, go in above the present ones.
     */
    public void appendData(List<Map<String,Object>> list,boolean update)
    {
    	// The list goes in at index 0 as a block, so its own order is kept: [c, b] over [a] gives
    	// [c, b, a]. With update false nothing is redrawn until the caller notifies.
    	mData.addAll(0, list);
    	if(update){
    		notifyDataSetChanged();
    	}
    }

    public void appendData(History.ChatItem item,boolean update)
    {
    	mData.add(0,History.getTeamCallRow(item));
    	if(update){
    		notifyDataSetChanged();
    	}
    }

    public String getCallNameByIndex(int position)
    {
    	// Positions at or past the end give null instead of throwing; "mediaRef" holds the path of
    	// the call's recorded file.
    	return mData.size() <= position ? null : (String)mData.get(position).get("mediaRef");
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.size() <= position ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a row's id shifts each time rows are put in above it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TeamCallItemViewHolder holder;
        // A recycled row keeps its holder in the tag, so the four findViewById lookups run once
        // per inflated view.
        if (convertView == null) {
            holder = new TeamCallItemViewHolder();
            convertView = mInflater.inflate(R.layout.list, null);
            holder.icon = convertView.findViewById(R.id.icon);
            holder.name = convertView.findViewById(R.id.name);
            holder.time = convertView.findViewById(R.id.time);
            holder.viewBtn = convertView.findViewById(R.id.view_btn);
            convertView.setTag(holder);
        } else {
            holder = (TeamCallItemViewHolder) convertView.getTag();
        }
        Map<String,Object> row = mData.get(position);
        holder.icon.setImageResource((Integer)row.get("icon"));
        holder.name.setText((String)row.get("name"));
        holder.time.setText((String)row.get("time"));
        // The listener is set again on every bind, so a recycled row posts its current position
        // and not the one it was first built for.
        holder.viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replay this row's call
                mHandler.obtainMessage(MainActivity.ActivityHandler.MSG_GLOBAL_TEAM_CALL_PLAY, position, 0).sendToTarget();
            }
        });
        return convertView;
    }
}
