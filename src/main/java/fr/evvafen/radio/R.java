package fr.evvafen.radio;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_pause = 0x7f040000;
        public static int ic_play = 0x7f040001;
        public static int ic_refresh = 0x7f040002;
        public static int ic_share = 0x7f040003;
        public static int ic_volume = 0x7f040004;
        public static int evvafen_icon = 0x7f04005d;
        public static int evvafen_launcher_foreground = 0x7f04005e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int connecting = 0x7f090002;
        public static int connection_error = 0x7f090003;
        public static int countdown_caption = 0x7f090004;
        public static int cover_description = 0x7f090005;
        public static int footer_note = 0x7f090021;
        public static int genre = 0x7f090022;
        public static int interlude = 0x7f090023;
        public static int listen_live = 0x7f090024;
        public static int loading = 0x7f090025;
        public static int nowplaying_label = 0x7f09002c;
        public static int nowplaying_wait = 0x7f09002d;
        public static int open_site = 0x7f09002e;
        public static int pause = 0x7f09002f;
        public static int paused = 0x7f090030;
        public static int playing = 0x7f090031;
        public static int reconnect = 0x7f090032;
        public static int share = 0x7f090033;
        public static int share_text = 0x7f090034;
        public static int slogan_primary = 0x7f090035;
        public static int station_subtitle = 0x7f090036;
        public static int station_title = 0x7f090037;
        public static int status_ready = 0x7f090039;
        public static int tagline = 0x7f09003a;
        public static int test_broadcast = 0x7f09003b;
        public static int test_period_ended = 0x7f09003c;
        public static int time_remaining = 0x7f09003d;
    }

    public static final class color {
        private color() {}
        public static int evvafen_launcher_bg = 0x7f020007;
    }
}
