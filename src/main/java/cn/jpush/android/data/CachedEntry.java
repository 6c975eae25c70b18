package cn.jpush.android.data;

/**
 * The parts of a cached entry that CacheDbHelper.saveEntry stores beside its key.
 */
public class CachedEntry {
   public String prefix;
   public String suffix;
}
