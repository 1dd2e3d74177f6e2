package p;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Insertion-ordered linked map whose iterators stay valid while entries are removed.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class b_2<K, V> implements Iterable<Map.Entry<K, V>> {
    // First entry
    public c_2<K, V> r;
    // Last entry
    public c_2<K, V> s;
    // Live iterators, told about every removal
    public final WeakHashMap<f_2<K, V>, Boolean> t = new WeakHashMap<>();
    // Number of entries
    public int u = 0;

    @Nullable
    public Map.Entry<K, V> a() {
        return this.r;
    }

    /**
     * Linear scan from the first entry, comparing keys with equals; returns null when the key is
     * absent.
     */
    @Nullable
    public c_2<K, V> b(K key) {
        c_2<K, V> node;
        for (node = this.r; node != null && !node.r.equals(key); node = node.t) {
        }
        return node;
    }

    /**
     * Registered in t so that removals reach it. Weak keys let an abandoned iterator drop out
     * without being removed explicitly.
     */
    @NonNull
    public d_2 d() {
        d_2 iterator = new d_2();
        this.t.put(iterator, Boolean.FALSE);
        return iterator;
    }

    @NonNull
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        b_3<K, V> iterator = new b_3<>(this.s, this.r);
        this.t.put(iterator, Boolean.FALSE);
        return iterator;
    }

    @Nullable
    public Map.Entry<K, V> e() {
        return this.s;
    }

    /**
     * Order-sensitive: two maps holding the same entries in a different order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof b_2)) {
            return false;
        }
        b_2 other = (b_2) o;
        if (size() != other.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator = iterator();
        Iterator otherIterator = other.iterator();
        while (iterator.hasNext() && otherIterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            Object otherEntry = otherIterator.next();
            if ((entry == null && otherEntry != null) || (entry != null && !entry.equals(otherEntry))) {
                return false;
            }
        }
        return !iterator.hasNext() && !otherIterator.hasNext();
    }

    // Appends a new entry at the end
    public c_2<K, V> f(@NonNull K key, @NonNull V value) {
        // No duplicate check here; g looks the key up first, so calling f directly can store the
        // same key twice.
        c_2<K, V> node = new c_2<>(key, value);
        this.u++;
        c_2<K, V> last = this.s;
        if (last == null) {
            this.r = node;
            this.s = node;
            return node;
        }
        last.t = node;
        node.u = last;
        this.s = node;
        return node;
    }

    /**
     * Put-if-absent: an existing value is returned and never replaced. Null means the pair was
     * appended.
     */
    public V g(@NonNull K key, @NonNull V value) {
        c_2<K, V> node = b(key);
        if (node != null) {
            return node.s;
        }
        f(key, value);
        return null;
    }

    public V h(@NonNull K key) {
        c_2<K, V> node = b(key);
        if (node == null) {
            return null;
        }
        this.u--;
        // Iterators are told before unlinking, so they can still follow the removed node's links
        // to its neighbours.
        if (!this.t.isEmpty()) {
            for (f_2<K, V> listener : this.t.keySet()) {
                listener.a(node);
            }
        }
        c_2<K, V> previous = node.u;
        if (previous != null) {
            previous.t = node.t;
        } else {
            this.r = node.t;
        }
        c_2<K, V> next = node.t;
        if (next != null) {
            next.u = previous;
        } else {
            this.s = previous;
        }
        node.t = null;
        node.u = null;
        return node.s;
    }

    @Override
    public int hashCode() {
        // A sum of entry hashes does not depend on order, so maps that are equal, and therefore
        // hold the same entries, hash alike.
        int hash = 0;
        for (Map.Entry<K, V> entry : this) {
            hash += entry.hashCode();
        }
        return hash;
    }

    @Override
    @NonNull
    public Iterator<Map.Entry<K, V>> iterator() {
        a_2<K, V> iterator = new a_2<>(this.r, this.s);
        this.t.put(iterator, Boolean.FALSE);
        return iterator;
    }

    public int size() {
        return this.u;
    }

    @Override
    public String toString() {
        // Example: entries a=1 then b=2 give "[a=1, b=2]"; an empty map gives "[]".
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

    /**
     * Immutable entry: key and value never change after construction, and setValue always throws.
     */
    public static class c_2<K, V> implements Map.Entry<K, V> {
        // Next entry
        public c_2<K, V> t;
        // Previous entry
        public c_2<K, V> u;
        @NonNull
        public final K r;
        @NonNull
        public final V s;

        public c_2(@NonNull K key, @NonNull V value) {
            this.r = key;
            this.s = value;
        }

        /**
         * Only matches other c_2 instances, comparing key and value with equals.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof c_2)) {
                return false;
            }
            c_2 other = (c_2) o;
            return this.r.equals(other.r) && this.s.equals(other.s);
        }

        @Override
        @NonNull
        public K getKey() {
            return this.r;
        }

        @Override
        @NonNull
        public V getValue() {
            return this.s;
        }

        @Override
        public int hashCode() {
            // Key hash XOR value hash, as Map.Entry specifies.
            return this.r.hashCode() ^ this.s.hashCode();
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return this.r + "=" + this.s;
        }
    }

    // Told before an entry is unlinked
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public abstract static class f_2<K, V> {
        public abstract void a(@NonNull c_2<K, V> node);
    }

    // Iterates from first to last entry
    public static class a_2<K, V> extends e_2<K, V> {
        public a_2(c_2<K, V> start, c_2<K, V> end) {
            super(start, end);
        }

        @Override
        public c_2<K, V> b(c_2<K, V> node) {
            return node.u;
        }

        @Override
        public c_2<K, V> c(c_2<K, V> node) {
            return node.t;
        }
    }

    // Iterates from last to first entry
    public static class b_3<K, V> extends e_2<K, V> {
        public b_3(c_2<K, V> start, c_2<K, V> end) {
            super(start, end);
        }

        @Override
        public c_2<K, V> b(c_2<K, V> node) {
            return node.t;
        }

        @Override
        public c_2<K, V> c(c_2<K, V> node) {
            return node.u;
        }
    }

    // Iterator that also sees entries appended after it was created
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public class d_2 extends f_2<K, V> implements Iterator<Map.Entry<K, V>> {
        /**
         * Entry last returned; null once iteration has stepped past the end.
         */
        public c_2<K, V> r;
        // True until the first call to next()
        public boolean s = true;

        /**
         * If the removed entry is the current one, step back to its predecessor. With no
         * predecessor, return to the before-start state so next() begins at the new first entry.
         */
        @Override
        public void a(@NonNull c_2<K, V> node) {
            c_2<K, V> current = this.r;
            if (node == current) {
                this.s = (this.r = current.u) == null;
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            if (this.s) {
                this.s = false;
                this.r = b_2.this.r;
            } else {
                c_2<K, V> current = this.r;
                // Past the last entry this returns null instead of throwing, and every later call
                // keeps returning null.
                this.r = current != null ? current.t : null;
            }
            return this.r;
        }

        @Override
        public boolean hasNext() {
            if (this.s) {
                return b_2.this.r != null;
            }
            c_2<K, V> current = this.r;
            // Reads the live successor link, so an entry appended after the current last one makes
            // this true again.
            return current != null && current.t != null;
        }
    }

    /**
     * Walks a range fixed at creation: entries appended beyond the end bound are not visited.
     */
    public abstract static class e_2<K, V> extends f_2<K, V> implements Iterator<Map.Entry<K, V>> {
        // Last entry to reach
        public c_2<K, V> r;
        // Next entry to return
        public c_2<K, V> s;

        public e_2(c_2<K, V> start, c_2<K, V> end) {
            this.r = end;
            this.s = start;
        }

        /**
         * Removing the only remaining entry of the range ends iteration. Otherwise the end bound
         * moves one step back, and it is updated before the next entry so that e() sees the new
         * bound. Example: ascending over a, b, c with next b, removing b makes next c; removing c
         * makes the end b.
         */
        @Override
        public void a(@NonNull c_2<K, V> node) {
            if (this.r == node && node == this.s) {
                this.s = null;
                this.r = null;
            }
            c_2<K, V> end = this.r;
            if (end == node) {
                this.r = b(end);
            }
            if (this.s == node) {
                this.s = e();
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            c_2<K, V> result = this.s;
            this.s = e();
            return result;
        }

        /**
         * Entry after s in the iteration direction, or null once s has reached the end bound.
         */
        public final c_2<K, V> e() {
            c_2<K, V> next = this.s;
            c_2<K, V> end = this.r;
            if (next != end && end != null) {
                return c(next);
            }
            return null;
        }

        @Override
        public boolean hasNext() {
            return this.s != null;
        }

        // Step against the iteration direction
        public abstract c_2<K, V> b(c_2<K, V> node);

        // Step in the iteration direction
        public abstract c_2<K, V> c(c_2<K, V> node);
    }
}
