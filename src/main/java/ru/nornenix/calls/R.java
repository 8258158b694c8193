package ru.nornenix.calls;

/**
 * Ресурсы модуля общего экрана вызова.
 * Элементы сгруппированы по типам ресурсов.
 */
public final class R {
    private R() {
    }

    /**
     * Иконки и графические элементы экрана вызова.
     */
    public static final class drawable {
        /**
         * Фоновое изображение экрана вызова «office».
         */
        public static int gd_call_background_office = 0x7f0800ef;

        /**
         * Фоновое изображение экрана вызова «study».
         */
        public static int gd_call_background_study = 0x7f0800f0;

        /**
         * Иконка включённой камеры для кнопки управления камерой на экране вызова.
         */
        public static int gd_call_camera = 0x7f0800f1;

        /**
         * Иконка выключенной камеры для кнопки управления камерой на экране вызова.
         */
        public static int gd_call_camera_off = 0x7f0800f2;

        /**
         * Иконка для кнопки завершения звонка на экране вызова.
         */
        public static int gd_call_end = 0x7f0800f3;

        /**
         * Иконка для кнопки выхода из звонка.
         */
        public static int gd_call_leave = 0x7f0800f4;

        /**
         * Иконка включённого микрофона для кнопки управления микрофоном на экране вызова.
         */
        public static int gd_call_mic = 0x7f0800f5;

        /**
         * Иконка выключенного микрофона для кнопки управления микрофоном на экране вызова.
         */
        public static int gd_call_mic_off = 0x7f0800f6;

        private drawable() {
        }
    }
}
