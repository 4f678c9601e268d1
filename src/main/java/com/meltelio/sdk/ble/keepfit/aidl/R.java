package com.meltelio.sdk.ble.keepfit.aidl;

public final class R {
    private R() {}

    public static final class attr {
        public static final int grid_color_large = 0x7f040279;
        public static final int grid_color_middle = 0x7f04027a;
        public static final int grid_color_small = 0x7f04027b;
        public static final int line_color = 0x7f040365;
        public static final int line_color_scan = 0x7f040366;
        public static final int line_width = 0x7f040367;

        private attr() {}
    }

    public static final class styleable {
        public static final int EcgGrid_grid_color_large = 0;
        public static final int EcgGrid_grid_color_middle = 1;
        public static final int EcgGrid_grid_color_small = 2;
        public static final int[] EcgGrid;

        public static final int EcgView_line_color = 0;
        public static final int EcgView_line_color_scan = 1;
        public static final int EcgView_line_width = 2;
        public static final int[] EcgView;

        static {
            EcgGrid = new int[]{
                0x7f040279,
                0x7f04027a,
                0x7f04027b
            };
            EcgView = new int[]{
                0x7f040365,
                0x7f040366,
                0x7f040367
            };
        }

        private styleable() {}
    }
}
