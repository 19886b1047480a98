package me.dm7.barcodescanner.zxing;

public final class R {

    public static final class attr {
        public static final int shouldScaleToFill = 0x7f04015b;

        private attr() {}
    }

    public static final class color {
        public static final int viewfinder_border = 0x7f060093;
        public static final int viewfinder_laser = 0x7f060094;
        public static final int viewfinder_mask = 0x7f060095;

        private color() {}
    }

    public static final class integer {
        public static final int viewfinder_border_length = 0x7f0b000b;
        public static final int viewfinder_border_width = 0x7f0b000c;

        private integer() {}
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView;
        public static final int BarcodeScannerView_shouldScaleToFill = 0;

        static {
            BarcodeScannerView = new int[]{
                    0x7f04015b,
            };
        }

        private styleable() {}
    }

    private R() {}
}
