package ru.yandex;

/**
 * Animation state handed to EmptyTile.render; empty tiles are drawn without animation.
 */
public final class TileAnimator {
}
