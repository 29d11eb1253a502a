/*
 * Rebuilds a GeoPoint from a parcel by reading two doubles left to right, so the writer must have
 * written them in the constructor's argument order.
 */
package ru.yandex;

import android.os.Parcel;
import android.os.Parcelable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class GeoPointCreator
  implements Parcelable.Creator
{
  public Object createFromParcel(Parcel in)
  {
    return new GeoPoint(in.readDouble(), in.readDouble());
  }

  public Object[] newArray(int size)
  {
    return new GeoPoint[size];
  }
}
