package com.github.valbezo;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bolzot_emblem = 2131165306;
        public static int bolzot_launcher_foreground = 2131165307;
        public static int bolzot_logo = 2131165308;
        public static int ic_copy = 2131165331;
        public static int ic_launcher_background = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
        public static int ic_paste = 2131165345;
        public static int input_toolbar_background = 2131165347;
        public static int keyboard_preview_background = 2131165348;

        private drawable() {
        }
    }

    public static final class id {
        public static int copyButton = 2131230852;
        public static int editText = 2131230894;
        public static int inputPreviewText = 2131230951;
        public static int keyboardPreviewContainer = 2131230958;
        public static int pasteButton = 2131231078;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Valbezo = 2131755704;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int update_file_paths = 2131886086;

        private xml() {
        }
    }
}
