/*
 * Holds one index entry's offset, read by BinaryIndexHeader from each record.
 */
package ru.yandex;

public class IndexEntry {

	public int offset;

}
