package cn.gov.meltetia;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int ic_launcher = 2130837504;
		public static final int logo = 2130837505;
		public static final int normal = 2130837506;
		public static final int phone = 2130837507;
		public static final int pressed = 2130837508;
		public static final int speakbutton = 2130837509;
		public static final int video = 2130837510;
	}

	public static final class id {
		public static final int ButtonSend = 2131099664;
		public static final int ChatListView = 2131099665;
		public static final int OnlinePersonListView = 2131099669;
		public static final int TeamCallListView = 2131099667;
		public static final int TextKeyin = 2131099663;
		public static final int chatcontent = 2131099650;
		public static final int chattime = 2131099649;
		public static final int chatwho = 2131099648;
		public static final int iBtnCall = 2131099672;
		public static final int iBtnRecord = 2131099661;
		public static final int icon = 2131099652;
		public static final int imgcontent = 2131099651;
		public static final int name = 2131099653;
		public static final int personicon = 2131099670;
		public static final int personname = 2131099671;
		public static final int serverip = 2131099658;
		public static final int serverport = 2131099659;
		public static final int spChannel = 2131099657;
		public static final int tab1 = 2131099660;
		public static final int tab4 = 2131099662;
		public static final int tab5 = 2131099666;
		public static final int tab6 = 2131099668;
		public static final int time = 2131099654;
		public static final int username = 2131099656;
		public static final int view_btn = 2131099655;
	}

	public static final class layout {
		public static final int chatlistitem = 2130903040;
		public static final int list = 2130903041;
		public static final int login = 2130903042;
		public static final int main = 2130903043;
		public static final int personlistitem = 2130903044;
	}

	public static final class raw {
		public static final int ding = 2130968576;
		public static final int kesou = 2130968577;
		public static final int r1579 = 2130968578;
		public static final int r281 = 2130968579;
		public static final int xinxi = 2130968580;
		public static final int zi = 2130968581;
	}

	public static final class string {
		public static final int app_name = 2131034112;
		public static final int help = 2131034113;
	}
}
