/*
 * Declares no members; an empty class in this package.
 */
package ru.yandex;

public class JamsConstants {}
