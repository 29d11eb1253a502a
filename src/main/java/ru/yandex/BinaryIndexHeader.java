/*
 * Parses a binary index header from a byte array. It reads an entry count at byte 4, a 16-byte
 * guid at byte 8 (kept with its hex form) and a revision at byte 24, then one entry per 8-byte
 * record starting at byte 30.
 */
package ru.yandex;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.Utils;

public final class BinaryIndexHeader {

	public String guidHex;

	public byte[] guid;

	public int revision;

	public List entries;

	public int dataOffset;

	public int count;

	public BinaryIndexHeader(byte[] data) {

		count = Utils.readInt(data, 4);
		byte[] guid = new byte[16];
		this.guid = guid;
		System.arraycopy(data, 8, guid, 0, 16);
		guidHex = HexUtils.toHex(guid);
		revision = Utils.readInt(data, 24);
		List entries = new ArrayList(count);
		this.entries = entries;

		int offset = 30;

		// each entry takes 8 bytes, only its first field is read
		for (int j = 0; j < count; j++) {
			IndexEntry indexEntry = new IndexEntry();
			indexEntry.offset = Utils.readInt(data, offset);
			offset = offset + 2;
			offset = offset + 4;
			offset = offset + 2;

			entries.add(indexEntry);

		}

		// Data begins right after the entry table; e.g. count 3 gives 30 + 24 = 54.
		dataOffset = 30 + (count << 3);

	}

}
