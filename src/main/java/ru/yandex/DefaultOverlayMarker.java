/*
 * Implements the empty OverlayMarker interface and adds no members of its own.
 */
package ru.yandex;

public final class DefaultOverlayMarker implements OverlayMarker {

}
