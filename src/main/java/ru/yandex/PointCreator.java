/*
 * Rebuilds a Point from a parcel by reading two longs left to right, so the writer must have
 * written them in the constructor's argument order.
 */
package ru.yandex;

import android.os.Parcel;
import android.os.Parcelable;

import ru.yandex.yandexmapkit.utils.Point;

public final class PointCreator
  implements Parcelable.Creator
{
  public Object createFromParcel(Parcel in)
  {
    return new Point(in.readLong(), in.readLong());
  }

  public Object[] newArray(int size)
  {
    return new Point[size];
  }
}
