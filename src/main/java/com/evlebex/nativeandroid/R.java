package com.evlebex.nativeandroid;

public final class R {
    private R() { }
    public static final class drawable {
        public static int dog_icon = 0x7f010000;
        private drawable() { }
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f030000;
        public static int network_security_config = 0x7f030001;
        private xml() { }
    }
    public static final class style {
        public static int GuardTheme = 0x7f020000;
        private style() { }
    }
}
