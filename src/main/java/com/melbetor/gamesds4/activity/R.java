package com.melbetor.gamesds4.activity;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int h=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int bg=0x7f040000;
        public static final int d=0x7f040001;
        public static final int dsfsdfd=0x7f040002;
        public static final int snd_main=0x7f040003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
