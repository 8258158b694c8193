package ru.nornenix.chatscroll;

/**
 * Хранилище ссылок на ресурсы модуля.
 */
public final class R {
    private R() {
    }
}
