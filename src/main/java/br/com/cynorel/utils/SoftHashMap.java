package br.com.cynorel.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A map whose values are held by soft references, so the garbage collector can reclaim them under
 * memory pressure; a reclaimed value reads as null. Safe to use from several threads.
 */
public class SoftHashMap<K, V> {
    private final HashMap<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();

    public SoftHashMap() {
        super();
    }

    /**
     * A value reclaimed by the collector reads as null, the same as a missing key.
     */
    public synchronized V get(Object key) {
        SoftReference<V> ref = map.get(key);
        if (ref == null)
            return null;
        V value = ref.get();
        // Drops the entry once its value has been reclaimed.
        if (value == null)
            map.remove(key);
        return value;
    }

    /**
     * A null value is stored as well, and reads back as null.
     */
    public synchronized V put(K key, V value) {
        // Every put wraps the value in a new soft reference, replacing the old entry.
        SoftReference<V> old = map.put(key, new SoftReference<V>(value));
        // The old value can read as null if it was already reclaimed.
        return old == null ? null : old.get();
    }

    public synchronized V remove(Object key) {
        SoftReference<V> old = map.remove(key);
        return old == null ? null : old.get();
    }

    public synchronized void clear() {
        map.clear();
    }

}
