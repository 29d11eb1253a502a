/*
 * Declares no members, so implementing it only tags a type.
 */
package ru.yandex;

public interface ItemMarker {

}
