/*
 * Immutable pair of ints; the constructor takes x first, then y.
 */
package ru.yandex;

public class IntPair {

	public final int y;

	public final int x;

	public IntPair(int x, int y) {
		this.x = x;
		this.y = y;
	}

}
