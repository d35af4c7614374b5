/*
 * Keeps chat history on external storage under one base folder with audio, image and video
 * subfolders. ChatItem records are written as one serialized list to a history file and read back
 * through a stream that admits only the expected classes. getChatList and getTeamCallList turn
 * them into rows for the chat and call lists. The same folders hold temp media named by
 * newTempName, which getRealFilePasition resolves and the clearTemp methods empty. sBase caches
 * the base path for all of them.
 */
package cn.gov.meltetia;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class History {

	/**
	 * Empty until getHistoryBase fills it. getHistoryFile reads it directly, so the base has to be
	 * computed first.
	 */
	public static String sBase = "";
	
	public static class ChatItem implements Serializable{
		
		/**
		 * Fixed so that stored history stays readable as long as the fields stay compatible.
		 */
		private static final long serialVersionUID = 1L;
		public byte mType = 0;
		public String mTime = "";
		public String mName = "";
		public String mWords = "";
		public String mMediaRef = "";
	};
	
	public static String getRealFilePasition(int type,String path)
	{
		String ret = "";
		// A path already under the base is kept, and others go under the folder of their type, so
		// a picture "a.jpg" becomes base + "image/a.jpg". While sBase is still empty, every path
		// starts with it and comes back unchanged.
		if(path.startsWith(History.sBase)){
			ret = path;
		}else{
			switch(type){
			case Package.PACKAGE_TYPE_VOICE:
				ret = History.getHistoryBase() + "audio/" + path;
				break;
			case Package.PACKAGE_TYPE_PICTURE:
				ret = History.getHistoryBase() + "image/" + path;
				break;
			case Package.PACKAGE_TYPE_VIDEO:
				ret = History.getHistoryBase() + "video/" + path;
				break;
			default:
				ret = path;
			}
		}
		return ret;
	}

	/**
	 * Keeps types 2, 3 and 4 only, in input order: ChatListAdapter.appendData puts each on top.
	 */
	public static List <Map<String,Object>> getChatList(List<ChatItem> items)
	{
		List<Map<String,Object>> ret = new ArrayList <Map<String,Object>>();
		Map<String,Object> aMap = null;
		
		if(items != null){
			for(ChatItem item : items){
				if(item.mType == Package.PACKAGE_TYPE_STRING || 
						item.mType == Package.PACKAGE_TYPE_PICTURE ||
						item.mType == Package.PACKAGE_TYPE_VIDEO){
		    		aMap = new HashMap<String , Object>();
		    		aMap.put("time", item.mTime);
		    		aMap.put("name", item.mName);
		    		aMap.put("mediaRef", item.mMediaRef);
		    		aMap.put("words", item.mWords);
		    		aMap.put("type", "" + item.mType);
		    		ret.add(aMap);
				}
			}
		}		
		
		return ret;
	}
	
	/**
	 * Keeps voice items only and puts each at the top, so the last of the input comes first.
	 */
	public static List <Map<String,Object>> getTeamCallList(List<ChatItem> items){
		List<Map<String,Object>> ret = new ArrayList <Map<String,Object>>();
		Map<String,Object> aMap = null;
		if(items != null){
			for(ChatItem item : items){
				if(item.mType == Package.PACKAGE_TYPE_VOICE){
		    		aMap = getTeamCallRow(item);
		    		if(ret.size() > 0){
		    			ret.add(0,aMap);    			
		    		}else{
		    			ret.add(aMap);
		    		}
				}
			}
		}		
		return ret;
	}
	
	/**
	 * One row of the call list, as VoiceListAdapter shows it.
	 */
	static Map<String,Object> getTeamCallRow(ChatItem item){
		Map<String,Object> aMap = new HashMap<String , Object>();
		aMap.put("type", "" + item.mType);
		aMap.put("time", item.mTime);
		aMap.put("name", item.mName);
		aMap.put("mediaRef", item.mMediaRef);
		// The icon is a platform drawable, the same for every row.
		aMap.put("icon", android.R.drawable.ic_lock_silent_mode_off);
		return aMap;
	}

	@SuppressWarnings("unchecked")
	public static List<ChatItem> getLastestChatList(int cnt)
	{
		// Makes the folders first and, when storage is mounted, fills sBase, which getHistoryFile
		// needs.
		History.ensureHistoryBase();
		List<History.ChatItem> items = new ArrayList<History.ChatItem>();
    	ObjectInputStream objectIn = null;
    	FileInputStream fileIn = null;
        // A missing, corrupt or rejected file is printed and leaves the empty list, so callers get
        // an empty history rather than null.
        try {  
        	fileIn = new FileInputStream(History.getHistoryFile());  
        	objectIn = newHistoryInputStream(fileIn);  
        	items = (List<History.ChatItem>)objectIn.readObject();  
        } catch (StreamCorruptedException e) {  
               e.printStackTrace();
        } catch (IOException e) {
               e.printStackTrace();
        } catch (ClassNotFoundException e) {
               e.printStackTrace();
        } finally{
        	// Closing the object stream closes the file stream under it. If the object stream was
        	// never made, the file stream is closed on its own.
        	if(objectIn != null){
				try {
					objectIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }                       	
	        else
	        	Util.close(fileIn);
        }  
        return items;
	}
	
	private static ObjectInputStream newHistoryInputStream(InputStream in) throws IOException
	{
		// Lets through ChatItem and java.util List classes only. Any other class named in the
		// stream throws InvalidClassException, which getLastestChatList catches like any
		// IOException.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				Class<?> cls = super.resolveClass(desc);
				if (cls == ChatItem.class
						|| (List.class.isAssignableFrom(cls)
								&& cls.getName().startsWith("java.util."))) {
					return cls;
				}
				throw new InvalidClassException(desc.getName(), "unexpected class in history file");
			}
		};
	}
	
	/**
	 * Replaces the whole file with the given list, and a null list writes nothing.
	 */
	public static void saveChatList(List<ChatItem> page)
	{
		if(page != null){
    		ObjectOutputStream objectOut = null;
            try {  
            	FileOutputStream fileout = new FileOutputStream(History.getHistoryFile());  
            	objectOut = new ObjectOutputStream(fileout);  
            	objectOut.writeObject(page);
         		objectOut.flush();  
            } catch (FileNotFoundException e) {  
                   e.printStackTrace(); 
            } catch (IOException e) {
                   e.printStackTrace();
            } finally{
            	if(objectOut != null){
					try {
						objectOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
    	        }                       	
            }  
		}
	}
	
	public static void clearTemp()
	{
		clearTempImage();
		clearTempVideo();
		clearTempAudio();
	}

	/**
	 * Deletes only plain files directly in the folder, so subfolders stay. A missing folder makes
	 * listFiles return null, and then nothing happens.
	 */
	public static void clearTempImage(){
		String srcPath = History.getHistoryBase() + "image" + "/";
		File srcdir = new File(srcPath);
		File[] fs = srcdir.listFiles();
		if (fs == null)
			return;
		for (int i = 0; i < fs.length; i++) 
		{
			if (fs[i].exists()
				&& fs[i].isFile()) 
			{
				fs[i].delete();
			}
		}
	}
	
	/**
	 * Same as clearTempImage, for the video folder.
	 */
	public static void clearTempVideo(){
		String srcPath = History.getHistoryBase() + "video" + "/";
		File srcdir = new File(srcPath);
		File[] fs = srcdir.listFiles();
		if (fs == null)
			return;
		for (int i = 0; i < fs.length; i++) 
		{
			if (fs[i].exists()
				&& fs[i].isFile()) 
			{
				fs[i].delete();
			}
		}
	}

	/**
	 * Same as clearTempImage, for the audio folder.
	 */
	public static void clearTempAudio(){
		String srcPath = History.getHistoryBase() + "audio" + "/";
		File srcdir = new File(srcPath);
		File[] fs = srcdir.listFiles();
		if (fs == null)
			return;
		for (int i = 0; i < fs.length; i++) 
		{
			if (fs[i].exists()
				&& fs[i].isFile()) 
			{
				fs[i].delete();
			}
		}
	}
	
	public static String getHistoryBase()
	{
		// Computed once from external storage. Later calls return the cached value even if storage
		// changes.
		if (sBase.equals("")) {
			sBase = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/zhcg/";			
		}
		return sBase;
	}
	
	public static String getHistoryFile()
	{
		return sBase + "/history.his";
	}
	
	public static boolean ensureHistoryBase()
	{
		// With storage not mounted, nothing is created and sBase stays as it was, so the result
		// reports only this check.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return false;
		}
		String target = History.getHistoryBase();
		File TestFile = new File(target);
		if (!TestFile.exists()) {
			TestFile.mkdirs();
		}
		
		target = History.getHistoryBase() + "audio" + "/";
		TestFile = new File(target);
		if (!TestFile.exists()) {
			TestFile.mkdirs();
		}
		
		target = History.getHistoryBase() + "image" + "/";
		TestFile = new File(target);
		if (!TestFile.exists()) {
			TestFile.mkdirs();
		}

		target = History.getHistoryBase() + "video" + "/";
		TestFile = new File(target);
		if (!TestFile.exists()) {
			TestFile.mkdirs();
		}	
		
		return true;
	}
	
	public static String newTempName(int type)
	{
		String ret = "";
		
    	// Both voice types share audio/ with .amr, and a type with no case gets the empty string.
    	switch(type){
    	case Package.PACKAGE_TYPE_VOICE:
    	case Package.PACKAGE_VOICE_TO_PEER:
    		ret = History.getHistoryBase() + "audio/" + 
    				getRandomName() + ".amr"; 
    		break;
    	case Package.PACKAGE_TYPE_PICTURE:
    		ret = History.getHistoryBase() + "image/" + 
    				getRandomName() + ".jpg"; 
    		break;
    	case Package.PACKAGE_TYPE_VIDEO:
    		ret = History.getHistoryBase() + "video/" + 
    				getRandomName() + ".3gp"; 
    		break;
    	}
    	return ret;
	}
	
	private static String getRandomName() {
		// Day, time of day and the millisecond remainder (0 to 999).
		String szPre = Util.getDay("_") + "_" + Util.getTime("_");
		long sp = System.currentTimeMillis() % 1000;
		String ret = szPre + "_" + sp;
		return ret;
	}
}
