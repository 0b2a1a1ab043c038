package com.valrorex.starhacker.resources;

public final class R {
    private R() {}

    public static final class id {
        public static final int tv_1 = 2131165371;
        public static final int tv_agree = 2131165372;
        public static final int tv_cancel = 2131165383;
        public static final int tv_title = 2131165398;
        public static final int view_1 = 2131165409;
        public static final int view_2 = 2131165410;

        private id() {}
    }

    public static final class layout {
        public static final int activity_policy = 2131296284; // 0x7f09001c

        private layout() {}
    }

    public static final class xml {
        public static final int network_security_config = 2131623938;

        private xml() {}
    }
}
