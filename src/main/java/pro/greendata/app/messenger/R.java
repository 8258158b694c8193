package pro.greendata.app.messenger;

/**
 * Хранилище ссылок на ресурсы приложения.
 * Записи сгруппированы по типам ресурсов (drawable, string и другие).
 */
public final class R {
    private R() {
    }

    /**
     * Ресурсы Android с иконками.
     */
    public static final class drawable {
        public static int splashscreen_logo = 0x7f0801eb;

        public static int ic_call_answer = 0x7f0800fb;

        public static int ic_call_decline = 0x7f0800ff;

        public static int rn_edit_text_material = 0x7f0801df;

        private drawable() {
        }

        public static int src_mobile_assets_backgrounds_patterndark = 0x7f0801ec;

        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801cb;

        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801ca;

        public static int src_mobile_assets_backgrounds_patternlight = 0x7f0801ed;

        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801c9;

        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801cc;

        /**
         * Иконка уведомления.
         */
        public static int ic_notification = 0x7f080110;

        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801cd;

        public static int ic_launcher_background = 0x7f080107;

    }

    /**
     * Ресурсы Android с цветами.
     */
    public static final class color {
        public static int iconBackground = 0x7f06007a;

        public static int colorPrimary = 0x7f060032;

        private color() {
        }

        public static int splashscreen_background = 0x7f0603d3;

    }

    /**
     * Ресурсы Android со стилями.
     */
    public static final class style {
        public static int Theme_App_SplashScreen = 0x7f1402c2;

        private style() {
        }

        /**
         * Основной стиль приложения.
         */
        public static int AppTheme = 0x7f14000d;

    }

    /**
     * Ресурсы Android с raw-файлами.
     */
    public static final class raw {
        public static int gd_incoming_call = 0x7f120001;

        public static int keep = 0x7f120003;

        public static int src_mobile_assets_sounds_outgoingcall = 0x7f120007;

        /**
         * Звук принятия вызова.
         */
        public static int src_mobile_assets_sounds_acceptcall = 0x7f120004;

        private raw() {
        }

        /**
         * Звук отклонения вызова.
         */
        public static int src_mobile_assets_sounds_declinecall = 0x7f120005;

        public static int incallmanager_ringback = 0x7f120002;

        /**
         * Звук рингтона входящего вызова.
         */
        public static int src_mobile_assets_sounds_incomingcall = 0x7f120006;

    }

    /**
     * Ресурсы Android со строками.
     */
    public static final class string {
        public static int google_api_key = 0x7f1300ce;

        public static int google_app_id = 0x7f1300cf;

        /**
         * Название приложения, видимое пользователю.
         */
        public static int app_name = 0x7f13001f;

        public static int gcm_defaultSenderId = 0x7f1300ca;

        public static int google_storage_bucket = 0x7f1300d1;

        public static int firebase_database_url = 0x7f1300c9;

        public static int expo_system_ui_user_interface_style = 0x7f1300bd;

        public static int project_id = 0x7f13016b;

        public static int react_native_dev_server_ip = 0x7f13016d;

        public static int default_web_client_id = 0x7f130073;

        private string() {
        }

        public static int expo_splash_screen_resize_mode = 0x7f1300bc;

        public static int google_crash_reporting_api_key = 0x7f1300d0;

    }

    /**
     * Ресурсы Android с целочисленными значениями.
     */
    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0b004b;

        private integer() {
        }

    }

    /**
     * Ресурсы Android с иконками для mipmap-папок.
     */
    public static final class mipmap {
        public static int ic_launcher_foreground = 0x7f100001;

        public static int ic_launcher = 0x7f100000;

        private mipmap() {
        }

        /**
         * Монохромная иконка приложения.
         */
        public static int ic_launcher_monochrome = 0x7f100002;

        /**
         * Круглая иконка приложения.
         */
        public static int ic_launcher_round = 0x7f100003;

    }

}
