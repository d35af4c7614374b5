/*
 * Callback for ReceiveThread results: a package or null with an error message, plus the stream and
 * thread.
 */
package cn.gov.meltetia;

import java.io.DataInputStream;

interface ReceiveThreadListenner {
	void onReceiveResult(final Package receivedPackage,final String errMsg,final DataInputStream input,final ReceiveThread receiveThread);
}
