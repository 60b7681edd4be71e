package com.ixtazo.plugins.barcode;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int close = 2131230814;
        public static int flash_off = 2131230838;
        public static int flash_on = 2131230839;
    }

    public static final class style {
        private style() {}

        public static int Theme_BarcodeScannerActivity = 2131755289;
    }
}
