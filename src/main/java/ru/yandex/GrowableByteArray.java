/*
 * Append-only byte buffer that grows by doubling as needed; toByteArray returns a copy trimmed to
 * the bytes written.
 */
package ru.yandex;

public final class GrowableByteArray
{
    private byte[] buffer;
    private int length;

    public GrowableByteArray(int initialCapacity)
    {
        buffer = new byte[initialCapacity];
        length = 0;
    }

    public void write(byte[] data, int offset, int length)
    {
        // Capacity doubles until the new data fits, e.g. capacity 8 holding 6 bytes plus a write
        // of 5 grows to 16; only the bytes written so far are copied over.
        if (buffer.length < this.length + length) {
            int new_size = buffer.length;

            while (new_size < this.length + length)
                new_size <<= 1;

            byte[] new_buffer = new byte[new_size];

            System.arraycopy(buffer, 0, new_buffer, 0, this.length);
            buffer = new_buffer;
        }

        System.arraycopy(data, offset, buffer, this.length, length);
        this.length += length;
    }

    public byte[] toByteArray()
    {
        // A fresh array is returned, so later writes do not change it.
        byte[] data = new byte[length];

        System.arraycopy(buffer, 0, data, 0, length);

        return data;
    }
}
