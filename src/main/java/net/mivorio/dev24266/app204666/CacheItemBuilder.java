package net.mivorio.dev24266.app204666;

public final class CacheItemBuilder
{

    int position;
    CacheState state;
    boolean downloaded;
    /**
     * Defaults to an empty string, so a fresh builder never has a null path.
     */
    String path = "";

    public CacheItemBuilder()
    {
    }

    /**
     * Copies every field, so one field can be changed before build.
     */
    public CacheItemBuilder(CacheItem item)
    {
        position = item.position;
        state = item.state;
        downloaded = item.downloaded;
        path = item.path;
    }

    public final CacheItem build()
    {
        return new CacheItem(this);
    }
}
