/*
 * Runs a blocking read loop over one DataInputStream, parsing packages with Package.receive and
 * passing each outcome to the listener along with the stream and this thread. The loop exits when
 * mGone is set, on an IOException or unknown type, each reported with an error message first, or
 * silently when a string or user-list package has null mData. mGone is only checked between
 * packages, so a thread blocked in a read keeps waiting.
 */
package cn.gov.meltetia;

import java.io.DataInputStream;
import java.io.IOException;

class ReceiveThread extends Thread {
	private DataInputStream mInput = null;
	private ReceiveThreadListenner mReceiveThreadListenner = null;
    public boolean mGone = false;

    public ReceiveThread(DataInputStream input, ReceiveThreadListenner r) {
    	mInput = input;
        mReceiveThreadListenner = r;
    }

    @Override
    public void run() {
        while(!mGone) {
            Package p = null;
            String errMsg = null;
            try {
                p = Package.receive(mInput);
                if (p == null)
                {
                	errMsg = "ReceiveThread unknown data type received,and will break:";//unknown data type
                    mReceiveThreadListenner.onReceiveResult(null,errMsg, mInput, this);
                    break;
                }
                else
                {
                 	// Types with no branch below, such as channel changes, are read in full and
                 	// dropped.
                 	if (p.mType == Package.PACKAGE_TYPE_HEART_BEAT)
                     {
                         mReceiveThreadListenner.onReceiveResult(p, null, mInput, this);
                     }
                     else if(p.mType == Package.PACKAGE_GROUP_USERS)
                     {
                         if(null != p.mData)
                         {
                             mReceiveThreadListenner.onReceiveResult(p, null, mInput, this);
                         }
                         else
                         {
                             break;
                         }
                     }
                     else if(p.mType == Package.PACKAGE_TYPE_STRING)
                     {
                         if(null != p.mData)
                         {
                             mReceiveThreadListenner.onReceiveResult(p, null, mInput, this);
                         }
                         else
                         {
                             break;
                         }
                     }
                    else if(p.mType == Package.PACKAGE_TYPE_VOICE
                    		|| p.mType == Package.PACKAGE_VOICE_TO_PEER
                         || p.mType == Package.PACKAGE_TYPE_VIDEO
                            || p.mType == Package.PACKAGE_TYPE_PICTURE)
                     {
                         // A storage failure is reported, but the loop keeps reading.
                         if (p.mTempMediaRef == null)
                         {
                             errMsg = "storeToFile error:";
                             mReceiveThreadListenner.onReceiveResult(null,errMsg, mInput, this);
                         }
                         else
                         {
                             // For media the second argument carries the temporary file path, not
                             // an error message.
                             mReceiveThreadListenner.onReceiveResult(p,p.mTempMediaRef,mInput,this);
                         }
                     }
                }
            }
            catch (IOException ioException) {
                errMsg = "some IOException in receive demo,and will break:";
                mReceiveThreadListenner.onReceiveResult(null,errMsg, mInput, this);
                break;
            }
        }
    }
}
