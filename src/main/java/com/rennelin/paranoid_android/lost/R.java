package com.rennelin.paranoid_android.lost;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int vcard=0x7f020000;
    }
    public static final class layout {
        public static final int long_text_preference=0x7f030000;
    }
    public static final class string {
        public static final int activity_name=0x7f060003;
        public static final int app_name=0x7f060002;
        public static final int contact_group=0x7f06000f;
        public static final int contact_method_email=0x7f060014;
        public static final int contact_method_im=0x7f060015;
        public static final int contact_method_phone=0x7f060013;
        public static final int contact_method_postal=0x7f060016;
        public static final int contact_methods_group=0x7f060012;
        public static final int contact_screen=0x7f06000d;
        public static final int contact_screen_summary=0x7f06000e;
        public static final int default_message_footer=0x7f060019;
        public static final int default_message_header=0x7f060018;
        public static final int hint=0x7f06000c;
        public static final int hint_group=0x7f06000b;
        public static final int message_group=0x7f060005;
        public static final int no_contact_method=0x7f060017;
        public static final int preview_group=0x7f06000a;
        public static final int select_contact=0x7f060010;
        public static final int select_contact_summary=0x7f060011;
        public static final int service_name=0x7f060004;
        public static final int text_after_summary=0x7f060009;
        public static final int text_after_title=0x7f060008;
        public static final int text_before_summary=0x7f060007;
        public static final int text_before_title=0x7f060006;
        public static final int type_contact=0x7f060001;
        public static final int type_text=0x7f060000;
    }
    public static final class array {
        public static final int message_type=0x7f050000;
        public static final int message_type_values=0x7f050001;
    }
    public static final class xml {
        public static final int setup=0x7f040000;
    }
}
