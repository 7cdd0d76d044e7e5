package ee.talteza.biometric.capacitornativebiometric;

public final class R {
    private R() {}
    public static final class dimen {
        public static int fab_margin = 0x7f070090;

        private dimen() {}
    }
    public static final class id {
        public static int FirstFragment = 0x7f090005;
        public static int SecondFragment = 0x7f09000d;
        public static int action_FirstFragment_to_SecondFragment = 0x7f090036;
        public static int action_SecondFragment_to_FirstFragment = 0x7f090037;
        public static int nav_graph = 0x7f090149;
        public static int webview = 0x7f09020f;

        private id() {}
    }
    public static final class layout {
        public static int activity_auth_acitivy = 0x7f0c001c;
        public static int bridge_layout_main = 0x7f0c001e;

        private layout() {}
    }
    public static final class navigation {
        public static int nav_graph = 0x7f0f0000;

        private navigation() {}
    }
    public static final class string {
        public static int first_fragment_label = 0x7f110051;
        public static int hello_first_fragment = 0x7f11005a;
        public static int hello_second_fragment = 0x7f11005b;
        public static int my_string = 0x7f1100cf;
        public static int next = 0x7f1100d2;
        public static int previous = 0x7f1100da;
        public static int second_fragment_label = 0x7f1100e2;
        public static int title_activity_auth_activity = 0x7f1100e6;

        private string() {}
    }
    public static final class style {
        public static int AppTheme_AppBarOverlay = 0x7f12000a;
        public static int AppTheme_PopupOverlay = 0x7f12000d;
        public static int AppTheme_Transparent = 0x7f12000e;

        private style() {}
    }
}
