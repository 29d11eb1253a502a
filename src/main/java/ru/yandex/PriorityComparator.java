/*
 * Comparator that orders TileRenderListener objects by ascending getPriority value.
 */
package ru.yandex;

import java.util.Comparator;

import ru.yandex.yandexmapkit.map.TileRenderListener;

public class PriorityComparator implements Comparator {
	public int compareByPriority(TileRenderListener a, TileRenderListener b) {
		if(a.getPriority() < b.getPriority())
		{
			return -1;
		} else if(a.getPriority() > b.getPriority())
		{
			return 1;
		} else
		{
			return 0;
		}
	}

	public int compare(Object a, Object b) {
		// Both arguments are cast, so any element that is not a TileRenderListener throws
		// ClassCastException during a sort.
		return compareByPriority((TileRenderListener)a, (TileRenderListener)b);
	}

	public PriorityComparator() {
	}

}
