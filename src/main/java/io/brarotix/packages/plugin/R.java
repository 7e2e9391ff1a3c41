package io.brarotix.packages.plugin;

public final class R {

    private R() {}

    public static final class style {
        public static final int Translucent_Custom = 2131689752;
        public static final int Translucent_MrzScannerView = 2131689753;

        private style() {}
    }

    public static final class drawable {
        public static final int cancel_icon = 2131099743;
        public static final int done = 2131099763;
        public static final int instruction_nfc = 2131099772;
        public static final int mrz_overlay_id_card = 2131099774;
        public static final int mrz_overlay_id_card_done = 2131099775;
        public static final int mrz_overlay_passport = 2131099776;
        public static final int mrz_overlay_passport_done = 2131099777;

        private drawable() {}
    }

    public static final class font {
        public static final int lato = 2131165184;
        public static final int lato_black = 2131165185;

        public static final int lato_black_italic = 2131165186;
        public static final int lato_bold = 2131165187;

        public static final int lato_bold_italic = 2131165188;
        public static final int lato_italic = 2131165189;

        public static final int lato_light = 2131165190;
        public static final int lato_light_italic = 2131165191;

        public static final int lato_regular = 2131165192;
        public static final int lato_thin = 2131165193;

        public static final int lato_thin_italic = 2131165194;

        private font() {}
    }

    public static final class string {
        public static final int nfc_pop_up_button = 2131624043;
        public static final int nfc_pop_up_error_plugin = 2131624044;

        public static final int nfc_pop_up_error_user = 2131624045;
        public static final int nfc_pop_up_subtitle_done = 2131624046;

        public static final int nfc_pop_up_subtitle_progress = 2131624047;
        public static final int nfc_pop_up_subtitle_waiting = 2131624048;

        public static final int nfc_pop_up_title = 2131624049;

        private string() {}
    }
}
