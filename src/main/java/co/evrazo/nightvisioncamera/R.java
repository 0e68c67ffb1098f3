package co.evrazo.nightvisioncamera;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int night_vision_color=0x7f040000;
        public static final int transparent=0x7f040001;
    }
    public static final class drawable {
        public static final int flash_off=0x7f020000;
        public static final int flash_on=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int scan=0x7f020003;
    }
    public static final class id {
        public static final int addss=0x7f060002;
        public static final int frameLayout3=0x7f060003;
        public static final int frameLayout5=0x7f060001;
        public static final int imageFlash=0x7f060006;
        public static final int imageViewGreen=0x7f060005;
        public static final int imageViewScan=0x7f060004;
        public static final int rl1=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int flash_button=0x7f050004;
        public static final int green_description=0x7f050003;
        public static final int having_fun=0x7f050005;
        public static final int hello=0x7f050000;
        public static final int market_url=0x7f05000a;
        public static final int messagge=0x7f050006;
        public static final int never=0x7f050009;
        public static final int not_now=0x7f050008;
        public static final int ok=0x7f050007;
        public static final int scanner_description=0x7f050002;
    }
}
