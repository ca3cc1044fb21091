package com.example.barcodebookinfo;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int black = 2131034145;
        public static int purple_200 = 2131034841;
        public static int purple_500 = 2131034842;
        public static int purple_700 = 2131034843;
        public static int teal_200 = 2131034856;
        public static int teal_700 = 2131034857;
        public static int white = 2131034862;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
    }

    public static final class id {
        private id() { }

        public static int authorsTextView = 2131230804;
        public static int isbnTextView = 2131230959;
        public static int previewView = 2131231075;
        public static int saveButton = 2131231089;
        public static int scanButton = 2131231094;
        public static int titleTextView = 2131231199;
        public static int yearTextView = 2131231238;
    }

    public static final class layout {
        private layout() { }

        public static int activity_book_info = 2131427356;
        public static int activity_camera = 2131427357;
        public static int activity_main = 2131427358;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() { }

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() { }

        public static int Theme_BarcodeBookInfo = 2131755548;
    }

    public static final class xml {
        private xml() { }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
