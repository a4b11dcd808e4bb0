package net.mivorio.dev24266.app204666;

public final class CacheItemBuilder
{

    int position;
    CacheState source;
    boolean enabled;
    /**
     * Defaults to an empty string, so a fresh builder never has a null name.
     */
    String name = "";

    public CacheItemBuilder()
    {
    }

    /**
     * Copies every field, so one field can be changed before build.
     */
    public CacheItemBuilder(CacheItem cacheitem)
    {
        position = cacheitem.position;
        source = cacheitem.source;
        enabled = cacheitem.enabled;
        name = cacheitem.name;
    }

    public final CacheItem build()
    {
        return new CacheItem(this);
    }
}
