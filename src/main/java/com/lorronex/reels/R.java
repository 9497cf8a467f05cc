package com.lorronex.reels;

public final class R {

	private R() {}

	public static final class drawable {

		private drawable() {}
		public static int ic_launcher = 2131165328;

	}

	public static final class id {

		private id() {}
		public static int action_check_update = 2131230778;
		public static int action_ig_login = 2131230782;
		public static int action_update = 2131230790;
		public static int audioCheck = 2131230806;
		public static int downloadBtn = 2131230881;
		public static int progress = 2131231079;
		public static int status = 2131231149;
		public static int urlInput = 2131231208;

	}

	public static final class layout {

		private layout() {}
		public static int activity_main = 2131427356;

	}

	public static final class menu {

		private menu() {}
		public static int main_menu = 2131558400;

	}

	public static final class string {

		private string() {}
		public static int action_check_update = 2131755035;
		public static int action_ig_login = 2131755036;
		public static int action_update = 2131755037;
		public static int app_name = 2131755039;
		public static int audio_only = 2131755041;
		public static int download = 2131755059;
		public static int hint_share = 2131755066;
		public static int url_hint = 2131755181;

	}

	public static final class style {

		private style() {}
		public static int AppTheme = 2131820555;

	}

	public static final class xml {

		private xml() {}
		public static int file_paths = 2131951616;

	}
}
