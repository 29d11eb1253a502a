/*
 * Three night-mode settings: on, off, or automatic.
 */
package ru.yandex;

public enum NightMode {
	NIGHT_ON, NIGHT_OFF, NIGHT_AUTO
}
