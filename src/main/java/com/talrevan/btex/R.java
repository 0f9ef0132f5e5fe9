package com.talrevan.btex;

public final class R {
    private R() {}

    public static final class color {
        public static int lab_background = 0x7f05005d;
        public static int lab_border = 0x7f05005e;
        public static int lab_icon_background = 0x7f05005f;
        public static int lab_on_primary = 0x7f050060;
        public static int lab_primary = 0x7f050061;
        public static int lab_secondary = 0x7f050062;
        public static int lab_selected = 0x7f050063;
        public static int lab_surface = 0x7f050064;
        public static int lab_text = 0x7f050065;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07008b;
        public static int ic_launcher_foreground = 0x7f07008c;
        public static int lab_card = 0x7f070095;
        public static int lab_icon_foreground = 0x7f070096;
        public static int lab_logo = 0x7f070097;
        public static int lab_tab = 0x7f070098;
        private drawable() {}
    }

    public static final class id {
        public static int connection_status = 0x7f08007b;
        public static int disconnect_button = 0x7f08009d;
        public static int guide_button = 0x7f0800d0;
        public static int input_page = 0x7f0800e1;
        public static int last_event = 0x7f0800e9;
        public static int log_button = 0x7f0800f3;
        public static int main = 0x7f0800f5;
        public static int output_page = 0x7f080155;
        public static int page_scroll = 0x7f080159;
        public static int scan_button = 0x7f080179;
        public static int tab_inputs = 0x7f0801b4;
        public static int tab_outputs = 0x7f0801b5;
        public static int tab_transfer = 0x7f0801b6;
        public static int tabs = 0x7f0801b7;
        public static int transfer_page = 0x7f0801dd;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        public static int lab_launcher = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int append_crlf = 0x7f0f001e;
        public static int at_guide = 0x7f0f001f;
        public static int at_instructions = 0x7f0f0020;
        public static int communication_log = 0x7f0f002b;
        public static int confirmed_action = 0x7f0f002c;
        public static int confirmed_mode = 0x7f0f002d;
        public static int device_row = 0x7f0f002e;
        public static int disconnect = 0x7f0f002f;
        public static int disconnected = 0x7f0f0030;
        public static int foreground_note = 0x7f0f0036;
        public static int mode_switching = 0x7f0f0060;
        public static int pin_unknown = 0x7f0f00a4;
        public static int rx_hex = 0x7f0f00a5;
        public static int sample_time = 0x7f0f00a6;
        public static int scan_devices = 0x7f0f00a7;
        public static int scan_finished = 0x7f0f00a8;
        public static int scan_running = 0x7f0f00a9;
        public static int session_unknown = 0x7f0f00ae;
        public static int tab_inputs = 0x7f0f00b2;
        public static int tab_outputs = 0x7f0f00b3;
        public static int tab_transfer = 0x7f0f00b4;
        public static int transfer_counts = 0x7f0f00b5;
        public static int tx_hex = 0x7f0f00b6;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_BTEx = 0x7f100059;
        public static int LabTab = 0x7f100123;
        public static int Theme_BTEx = 0x7f100223;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        private xml() {}
    }
}
