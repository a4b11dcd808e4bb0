/*
 * Parcelable creator that rebuilds a CacheItem through its Parcel constructor and allocates
 * CacheItem arrays of the requested size.
 */
package net.mivorio.dev24266.app204666;

import android.os.Parcel;
import android.os.Parcelable;

final class CacheItemCreator
    implements Parcelable.Creator
{
    @Override
    public CacheItem createFromParcel(Parcel parcel)
    {
        return new CacheItem(parcel);
    }

    @Override
    public CacheItem[] newArray(int size)
    {
        return new CacheItem[size];
    }
}
