package ru.yandex.yandexmapkit;

/**
 * Start parameters for the native core; the kit passes none.
 */
public class MapsCoreApplicationParams {
}
