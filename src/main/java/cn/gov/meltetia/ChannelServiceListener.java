/*
 * Callbacks for connect and send progress, send results and received chat items.
 */
package cn.gov.meltetia;

public interface ChannelServiceListener {

	void onReceiveResult(int nRet, History.ChatItem item, String extrInfo);

	void onSendResult(int nRet, int type);

	void onPreConnect();
	
	void onPreSend();

	void OnConnectResult(int result);
}
