/*
 * Clears the JVM's in-memory DNS cache so that later lookups query the resolver again.
 */
package com.galnenia.amazon.util;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public class NetUtil
{
  // Empties InetAddress's private address cache through reflection; failures are ignored
  public static void clearDNSCache()
  {
    try
    {
      Field addressCacheField = InetAddress.class.getDeclaredField("addressCache");
      addressCacheField.setAccessible(true);
      final Object addressCache = addressCacheField.get(InetAddress.class);
      Field cacheField = addressCache.getClass().getDeclaredField("cache");
      cacheField.setAccessible(true);
      final Map cacheMap = (Map)cacheField.get(addressCache);
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        public Object run()
        {
          try
          {
        	  // The map is cleared while holding the cache object's monitor, so the clear cannot
        	  // overlap other code that synchronizes on that object.
        	  synchronized (addressCache)
              {
                cacheMap.clear();
                return null;
              }
          }
          catch (Throwable e)
          {
              // Wrapped as a RuntimeException, which the outer catch then swallows like any other
              // failure.
              throw new RuntimeException(e);
          }
        }
      });
    }
    catch (Exception e)
    {
    }
  }
}
