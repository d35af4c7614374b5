package cn.gov.meltetia;

/**
 * Callbacks for connect, send and receive outcomes.
 */
public interface ChannelServiceListener {

	void onReceiveResult(int nRet, History.ChatItem item, String name);

	void onSendResult(int nRet, int msgWhat);

	void onPreConnect();
	
	void onPreSend();

	void OnConnectResult(int hasGroupId);
}
