package cn.gov.meltetia;

import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;

/**
 * Push-to-talk recording from the microphone into an AMR narrow band file.
 */
public class RecordEngine {

	private MediaRecorder mRecorder = null;
	private String mTarget = "";
	private String mLastTarget = "";

	/**
	 * True once recording runs; on failure the recorder is freed and errWhat is posted to h with
	 * the reason.
	 */
	public boolean start(String target, Handler h, int errWhat)
	{
		release();
		mTarget = target;
		mLastTarget = "";
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(target);
			mRecorder.prepare();
			mRecorder.start();
			return true;
		} catch (Exception e) {
			release();
			Util.postMessage(h, errWhat, "录音失败：" + e.getMessage());
			return false;
		}
	}

	/**
	 * Ends the recording; the file is then the last target, or "" when nothing was written.
	 */
	public void stop()
	{
		if (mRecorder != null)
		{
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// too short: the recorder had no data
			}
			release();
			mLastTarget = new File(mTarget).length() > 0 ? mTarget : "";
		}
	}

	public String getLastTargetLocation()
	{
		return mLastTarget;
	}

	public void release()
	{
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}
	}
}
