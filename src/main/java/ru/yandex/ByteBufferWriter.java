/*
 * Appends native-order ints, floats and length-prefixed UTF-8 strings to a direct ByteBuffer. When
 * a write would run past capacity, it swaps in a larger copy, so callers must read the public
 * buffer field after writing.
 */
package ru.yandex;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferWriter {
    public ByteBuffer buffer;

    public ByteBufferWriter() {
        buffer = ByteBuffer.allocateDirect(1).order(ByteOrder.nativeOrder());
    }

    /**
     * Accepts only direct buffers, sets native byte order and rewinds so writing starts at
     * position 0.
     */
    public ByteBufferWriter(ByteBuffer byteBuffer) {
        if (!byteBuffer.isDirect()) {
            throw new IllegalArgumentException("byteBuffer should be direct");
        }
        buffer = byteBuffer.order(ByteOrder.nativeOrder());
        ((Buffer) buffer).rewind();
    }

    private final void ensureCapacity(final int increase) {
        final int requiredCapacity = buffer.position() + increase;
        int newCapacity = buffer.capacity();

        if (newCapacity >= requiredCapacity) {
            return;
        }

        // Doubles until the write fits; e.g. capacity 1 at position 0 before writeInt grows from 1
        // to 2 to 4.
        while (newCapacity < requiredCapacity) {
            newCapacity <<= 1;
        }

        final int currentPos = buffer.position();
        final ByteBuffer newBuffer = ByteBuffer.allocateDirect(newCapacity).order(ByteOrder.nativeOrder());
        ((Buffer) buffer).rewind();
        newBuffer.put(buffer);
        ((Buffer) newBuffer).position(currentPos);
        buffer = newBuffer;
    }

    public final void writeFloat(float aValue) {
        ensureCapacity(4);
        buffer.putFloat(aValue);
    }

    public final void writeInt(int aValue) {
        ensureCapacity(4);
        buffer.putInt(aValue);
    }

    /**
     * Writes a 4-byte length followed by the bytes; null and an unsupported encoding both leave a
     * lone zero length.
     */
    public final void writeString(String string) {
        if (string == null) {
            writeInt(0);
        } else {
            try {
                byte[] buffer = string.getBytes("UTF-8");
                writeInt(buffer.length);
                int length = buffer != null ? buffer.length : 0;
                if (length > 0 && buffer == null) {
                    throw new IllegalStateException("v == null");
                }
                if (length > 0) {
                    ensureCapacity(length);
                    this.buffer.put(buffer, 0, length);
                }
            } catch (UnsupportedEncodingException e) {
                writeInt(0);
            }
        }
    }
}
