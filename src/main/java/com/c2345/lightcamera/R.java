package com.c2345.lightcamera;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int brand_icon = 0x7f07004f;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_LightCamera = 0x7f0e010e;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;
        public static int file_paths = 0x7f100001;

        private xml() {
        }
    }
}
