/*
 * Plays short sounds through one SoundPool that init creates lazily while loading four bundled raw
 * clips; each play method calls init first. play loads an arbitrary file instead and leaves
 * starting it to the load-complete listener once loading ends.
 */
package cn.gov.meltetia;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class PlayEngine {
	private SoundPool mPool;
	private MyOnLoadCompleteListener mMyOnLoadCompleteListener;
	private int mSourceXinxi = -1;
	private int mSourceKesou = -1;
	private int mSourceZi = -1;
	private int mSourceNoiceToSpeak = -1;
	private int mTmpVoice = -1;
	private boolean mLinstened = false;
	
	class MyOnLoadCompleteListener implements SoundPool.OnLoadCompleteListener
	{
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// Status 0 is a successful load; only the latest file from play is started, so
			// completions of the bundled clips or an older file are ignored.
			if(status == 0 && sampleId == mTmpVoice)
			{
				soundPool.setVolume(sampleId, 1.0f, 1.0f);
				soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
		
	}
	
	public void play(Context c, String voiceFile)
	{
		this.init(c);
		
		// Unloads the previous file so repeated calls don't pile up samples in the pool.
		if(mTmpVoice != -1)
		{
			mPool.unload(mTmpVoice);
		}
		mTmpVoice = mPool.load(voiceFile, 1);
		if(!mLinstened)
		{
			mPool.setOnLoadCompleteListener(mMyOnLoadCompleteListener);
			mLinstened = true;
		}
	}

	public void init(Context c)
	{
		if(mPool == null)
		{
			mMyOnLoadCompleteListener = new MyOnLoadCompleteListener();
			mPool = new SoundPool(32, AudioManager.STREAM_MUSIC, 0);
			mSourceXinxi = mPool.load(c, R.raw.xinxi, 0);
			mSourceKesou = mPool.load(c, R.raw.kesou, 0);
			mSourceZi = mPool.load(c, R.raw.zi, 0);
			mSourceNoiceToSpeak = mPool.load(c, R.raw.r1579, 0);
		}
	}
	
	public void playXinXi(Context c)
	{
		this.init(c);		
		mPool.play(mSourceXinxi, 1.0f, 1.0f, 0, 0, 1.0f);
	}
	
	public void  playKeSou(Context c)
	{
	}
	
	public void  playZi(Context c)
	{
		this.init(c);
		mPool.play(mSourceZi, 1.0f, 1.0f, 0, 0, 1.0f);
	}
	
	public void  playNoiseToSpeak(Context c)
	{
		this.init(c);
		mPool.play(mSourceNoiceToSpeak, 1.0f, 1.0f, 0, 0, 1.0f);
	}
	
	/**
	 * The next play call then rebuilds the pool through init and, since the flag is cleared,
	 * registers the listener again.
	 */
	public void release()
	{
		if(mPool != null)
		{
			mPool.release();
		}
		mPool = null;
		mLinstened = false;
	}
}
