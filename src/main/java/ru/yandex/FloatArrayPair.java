/*
 * Mutable holder for two float arrays, stored by reference without copying.
 */
package ru.yandex;

public final class FloatArrayPair
{
    public float[] first;
    public float[] second;

    public FloatArrayPair(float[] first, float[] second)
    {
        this.first = first;
        this.second = second;
    }
}
