/*
 * Backs a chat ListView with rows kept as string-keyed maps, newest first. appendData copies chat
 * items or prepared rows into mData, each one at the top, and may notify the list. getView binds a
 * row to recycled views through ChatItemViewHolder, showing words, time and sender plus either
 * nothing, a video icon or a scaled picture.
 */
package cn.gov.meltetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ChatListAdapter extends BaseAdapter {
	
    private LayoutInflater mInflater;  
    /**
     * Each row holds "type" as the decimal text of a byte, plus "name", "time", "words" and
     * "mediaRef" as strings, and getView casts them that way.
     */
    List<Map<String,Object>> mData;  

    public ChatListAdapter(Context context) { 
    	mData = new ArrayList<Map<String,Object>>();
        this.mInflater = LayoutInflater.from(context);  
    }  
    
    public void clear()
    {
    	mData.clear();
    	notifyDataSetChanged();
    }
    
    /**
     * Only the five known keys are copied, so keys such as "icon" are dropped. Each row goes in at
     * index 0, so input a, b, c ends as c, b, a above the old rows. With update false, the caller
     * has to notify later for the list to see the new count.
     */
    public void appendData(List<Map<String,Object>> list,boolean update)
    {
    	for(Map<String,Object> item : list)
    	{
    		Map<String,Object> aMap = new HashMap<String , Object>();
    		aMap.put("type", item.get("type"));
    		aMap.put("name", item.get("name"));
    		aMap.put("time", item.get("time"));
    		aMap.put("words", item.get("words"));
    		aMap.put("mediaRef", item.get("mediaRef"));
    		if(mData.size() > 0){
        		mData.add(0,aMap);    			
    		}else{
        		mData.add(aMap);
    		}
    	}
    	if(update){
    		notifyDataSetChanged();    		
    	}
    }
    
    public void appendData(History.ChatItem item,boolean update)
    {
		Map<String,Object> aMap = new HashMap<String , Object>();
		aMap.put("type", "" + item.mType);
		aMap.put("name", item.mName);
		aMap.put("time", item.mTime);
		aMap.put("words", item.mWords);
		aMap.put("mediaRef", item.mMediaRef);
		if(mData.size() > 0){
    		mData.add(0,aMap);    			
		}else{
    		mData.add(aMap);
		}
    	
		if(update){
    		notifyDataSetChanged();    		
    	}
    }
  
    @Override  
    public int getCount() {  
        return mData.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        // A position past the end gives null rather than an exception, but a negative position
        // still throws.
        if(mData.size() <= position)
        	return null;
    	return mData.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	 
        ChatItemViewHolder holder;  
        if (convertView == null) { 
            holder = new ChatItemViewHolder();   
            // Inflated without a parent. The holder is stored as the tag, so a recycled view skips
            // the lookups.
            convertView = mInflater.inflate(R.layout.chatlistitem, null);   
            holder.words = convertView.findViewById(R.id.chatcontent);  
            holder.time = convertView.findViewById(R.id.chattime);  
            holder.name = convertView.findViewById(R.id.chatwho); 
            holder.mediaRef = convertView.findViewById(R.id.imgcontent); 
            convertView.setTag(holder);   
        } else { 
            holder = (ChatItemViewHolder) convertView.getTag();  
        }   
        // A "type" that is not decimal byte text throws NumberFormatException here.
        holder.type = Byte.valueOf((String)mData.get(position).get("type"));
        holder.words.setText((String)mData.get(position).get("words"));  
        holder.time.setText((String)mData.get(position).get("time"));  
        holder.name.setText((String)mData.get(position).get("name") + ":");  
        String mediaPath = (String)mData.get(position).get("mediaRef");
        // A null or empty mediaRef clears the image, so a recycled row never keeps an earlier
        // picture.
        if((mediaPath == null) || mediaPath.equals("")){
        	holder.mediaRef.setImageBitmap(null);
        }else if(holder.type == Package.PACKAGE_TYPE_VIDEO){
        	holder.mediaRef.setImageResource(R.drawable.video);
        }else{
            // Decodes from disk on every bind, scaled to about 320 px wide; a file that doesn't
            // decode gives null, which clears the picture too.
            Bitmap bitmap = MediaCache.loadImg(mediaPath, 320);
            holder.mediaRef.setImageBitmap(bitmap);
        }
        
        return convertView;  
    }  
}
