/*
 * Deprecated holder of one shared static WeakHashMap, whose entries drop once their keys become
 * unreachable.
 */
package nativeads;

import java.util.WeakHashMap;

@Deprecated
public final class AdCache {
  public static final WeakHashMap cache = new WeakHashMap();
}
