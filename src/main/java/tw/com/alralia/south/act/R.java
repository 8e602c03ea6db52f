package tw.com.alralia.south.act;

public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int black = 0x7f040000;
		public static final int blue = 0x7f040005;
		public static final int brown = 0x7f040003;
		public static final int brown_button = 0x7f040002;
		public static final int gray = 0x7f040004;
		public static final int white = 0x7f040001;
	}

	public static final class drawable {
		public static final int bt_empty = 0x7f020000;
		public static final int iphone_title_bar_black = 0x7f020001;
		public static final int iphone_title_bar_blue = 0x7f020002;
		public static final int no_image = 0x7f020003;
		public static final int unknown = 0x7f020004;
	}

	public static final class id {
		public static final int RLayoutVideo = 0x7f070007;
		public static final int RLayoutWeb = 0x7f07000c;
		public static final int btClose = 0x7f07000a;
		public static final int btFullscreen = 0x7f070009;
		public static final int btFunction = 0x7f070001;
		public static final int etPassword = 0x7f070006;
		public static final int etUser = 0x7f070004;
		public static final int ll1 = 0x7f070003;
		public static final int ll2 = 0x7f070005;
		public static final int loginLayout = 0x7f070002;
		public static final int progressbar = 0x7f07000b;
		public static final int title_txt = 0x7f070000;
		public static final int videoView = 0x7f070008;
		public static final int webView = 0x7f07000d;
	}

	public static final class layout {
		public static final int iphone_title = 0x7f030000;
		public static final int validate_login = 0x7f030001;
		public static final int video = 0x7f030002;
		public static final int video_fullscreen = 0x7f030003;
		public static final int web = 0x7f030004;
	}

	public static final class string {
		public static final int app_name = 0x7f050000;
		public static final int cancel = 0x7f050004;
		public static final int login = 0x7f050003;
		public static final int password = 0x7f050002;
		public static final int user = 0x7f050001;
	}

	public static final class style {
		public static final int CustomWindowTitle = 0x7f060002;
		public static final int CustomWindowTitleBackground = 0x7f060001;
		public static final int CustomWindowTitleText = 0x7f060000;
		public static final int TitleTheme = 0x7f060003;
		public static final int title_bar_text = 0x7f060004;
	}
}
