package ml.android.dictlite;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f050000;
        public static final int btnClear=0x7f050005;
        public static final int btnHideKbd=0x7f050006;
        public static final int btnNext=0x7f050002;
        public static final int btnPrev=0x7f050001;
        public static final int btnSpeak=0x7f050004;
        public static final int content=0x7f050007;
        public static final int edInput=0x7f050003;
        public static final int listView1=0x7f050008;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int mylist=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int dec_fnt_size=0x7f040006;
        public static final int dec_fnt_size_m=0x7f040007;
        public static final int end_prog=0x7f040002;
        public static final int help_text=0x7f040008;
        public static final int inc_fnt_size=0x7f040004;
        public static final int inc_fnt_size_m=0x7f040005;
        public static final int ok_label=0x7f040001;
        public static final int prog_help=0x7f040003;
    }
}
