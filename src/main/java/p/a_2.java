package p;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

/**
 * Linked map that also keeps a hash index of its entries for constant-time lookup.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class a_2<K, V> extends b_2<K, V> {
    /**
     * Index from key to node, kept in step with the linked list by g and h. Lookups here use the
     * key's hashCode and equals.
     */
    public final HashMap<K, b_2.c_2<K, V>> v = new HashMap<>();

    @Override
    @Nullable
    public b_2.c_2<K, V> b(K key) {
        return this.v.get(key);
    }

    public boolean contains(K key) {
        return this.v.containsKey(key);
    }

    /**
     * Put-if-absent: an existing key keeps its value, and that value is returned. A new key is
     * appended and indexed, and null is returned.
     */
    @Override
    public V g(@NonNull K key, @NonNull V value) {
        b_2.c_2<K, V> node = b(key);
        if (node != null) {
            return node.s;
        }
        this.v.put(key, f(key, value));
        return null;
    }

    @Override
    public V h(@NonNull K key) {
        // Unlinks first, so live iterators are notified while the node is still in the list, then
        // drops it from the index.
        V removed = super.h(key);
        this.v.remove(key);
        return removed;
    }

    // Entry inserted just before the given key, or null
    @Nullable
    public Map.Entry<K, V> i(K key) {
        if (contains(key)) {
            return this.v.get(key).u;
        }
        return null;
    }
}
