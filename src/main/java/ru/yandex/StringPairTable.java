/*
 * Parallel key and value arrays hold size pairs: put appends, get scans them in insertion order,
 * and clear resets size but keeps the arrays.
 */
package ru.yandex;

/**
 * Key/value string table passed to
 * {@link TextHandler#handleTextWithAttributes(String, StringPairTable) handleTextWithAttributes}.
 */
public final class StringPairTable {
    public String[] keys;
    public String[] values;
    private int size;

    public String get(String key) {
        int size = this.size;
        String[] keys = this.keys;
        for (int i = 0; i < size; i++) {
            // A linear scan, so with duplicate keys the earliest put wins.
            if (keys[i].equals(key)) return values[i];
        }
        return null;
    }

    public void clear() {
        size = 0;
    }

    void put(String key, String value) {
        keys[size] = key;
        values[size] = value;
        size++;
        // Grows as soon as the last slot fills, so the next put always has room; e.g. the 20th put
        // resizes both arrays to 40.
        if (size >= keys.length) {
            int newSize = size << 1;
            String[] newKeys = new String[newSize];
            System.arraycopy(keys, 0, newKeys, 0, size);
            keys = newKeys;
            String[] newValues = new String[newSize];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
    }

    {
        // initial size
        keys = new String[20];
        values = new String[20];
    }
}
