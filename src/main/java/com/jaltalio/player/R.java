package com.jaltalio.player;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070053;
        public static int ic_retro_gamepad = 0x7f070054;
        public static int ic_v277_bell = 0x7f070055;
        public static int ic_v277_gear = 0x7f070056;
        public static int ic_v277_refresh = 0x7f070057;
        public static int ic_v277_user = 0x7f070058;
        public static int kids_top_button_v334 = 0x7f07005a;
        public static int reels_logo = 0x7f070067;
        public static int splash_empty = 0x7f070068;
        public static int tile_grid_movies_v243 = 0x7f070069;
        public static int tile_grid_multi_v243 = 0x7f07006a;
        public static int tile_grid_reels_v243 = 0x7f07006b;
        public static int tile_grid_refresh_v246 = 0x7f07006c;
        public static int tile_grid_series_v243 = 0x7f07006d;
        public static int tile_grid_sports_v243 = 0x7f07006e;
        public static int tile_grid_tv_live_v243 = 0x7f07006f;
        public static int tile_movies_v236 = 0x7f070070;
        public static int tile_red_canais_v243 = 0x7f070071;
        public static int tile_red_esporte_v243 = 0x7f070072;
        public static int tile_red_filmes_v243 = 0x7f070073;
        public static int tile_red_series_v243 = 0x7f070074;
        public static int tile_reels_v236 = 0x7f070075;
        public static int tile_series_v236 = 0x7f070076;
        public static int tile_sports_v236 = 0x7f070077;
        public static int tile_tv_live_v236 = 0x7f070078;
        public static int tv_banner = 0x7f070079;

        private drawable() {
        }
    }

    public static final class color {
        public static int card_bg = 0x7f050002;
        public static int card_bg_hi = 0x7f050003;
        public static int deep_navy = 0x7f050004;
        public static int neon_blue = 0x7f05000d;
        public static int neon_cyan = 0x7f05000e;
        public static int neon_cyan_glow = 0x7f05000f;
        public static int neon_green = 0x7f050010;
        public static int neon_magenta = 0x7f050011;
        public static int neon_orange = 0x7f050012;
        public static int neon_pink = 0x7f050013;
        public static int neon_purple = 0x7f050014;
        public static int neon_red = 0x7f050015;
        public static int panel_blue = 0x7f050018;
        public static int ic_launcher_background = 0x7f05000c;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e0000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0000;
        public static int AppTheme_Starting = 0x7f0f0001;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int network_security_config = 0x7f110002;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }
}
