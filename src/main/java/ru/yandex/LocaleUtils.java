package ru.yandex;

/**
 * Static utils for locale-related functions.
 */
public class LocaleUtils {
  
    public static String getLocaleTag() {
        // Always gives "ru-RU", whatever the device locale is.
        return "ru" + "-" + "RU";
    }
}
