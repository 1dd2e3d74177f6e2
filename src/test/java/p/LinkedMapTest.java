package p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinkedMapTest {

    static b_2<String, Integer> map(b_2<String, Integer> map, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            map.g(keys[i], i + 1);
        }
        return map;
    }

    static List<String> keys(Iterator<Map.Entry<String, Integer>> iterator) {
        List<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            keys.add(iterator.next().getKey());
        }
        return keys;
    }

    @Test
    public void keepsInsertionOrderAndTheFirstValueOfAKey() {
        for (b_2<String, Integer> map : List.of(new b_2<String, Integer>(), new a_2<String, Integer>())) {
            map(map, "c", "a", "b");
            assertEquals(Integer.valueOf(2), map.g("a", 9));
            assertNull(map.g("d", 4));
            assertEquals(List.of("c", "a", "b", "d"), keys(map.iterator()));
            assertEquals("[c=1, a=2, b=3, d=4]", map.toString());
            assertEquals(Integer.valueOf(2), map.h("a"));
            assertNull(map.h("a"));
            assertEquals(3, map.size());
        }
        a_2<String, Integer> indexed = (a_2<String, Integer>) map(new a_2<>(), "x", "y");
        assertTrue(indexed.contains("y"));
        assertEquals("x", indexed.i("y").getKey());
        assertNull(indexed.i("x"));
        indexed.h("y");
        assertFalse(indexed.contains("y"));
    }

    @Test
    public void iteratorsSurviveRemovalOfTheCurrentEntry() {
        b_2<String, Integer> map = map(new a_2<>(), "a", "b", "c", "d");
        Iterator<Map.Entry<String, Integer>> ascending = map.iterator();
        List<String> seen = new ArrayList<>();
        while (ascending.hasNext()) {
            String key = ascending.next().getKey();
            seen.add(key);
            if (key.equals("b")) {
                map.h("b");
                map.h("c");
            }
        }
        assertEquals(List.of("a", "b", "d"), seen);

        map = map(new b_2<>(), "a", "b", "c");
        Iterator<Map.Entry<String, Integer>> descending = map.descendingIterator();
        assertEquals("c", descending.next().getKey());
        map.h("c");
        map.h("b");
        assertEquals(List.of("a"), keys(descending));

        map = map(new b_2<>(), "a", "b");
        b_2<String, Integer>.d_2 additions = map.d();
        assertEquals("a", additions.next().getKey());
        map.h("a");
        map.g("c", 3);
        assertEquals(List.of("b", "c"), keys(additions));
        assertNull(additions.next());
    }

    @Test
    public void equalityFollowsEntriesInOrder() {
        b_2<String, Integer> first = map(new b_2<>(), "a", "b");
        b_2<String, Integer> same = map(new a_2<>(), "a", "b");
        assertEquals(first, same);
        assertEquals(first.hashCode(), same.hashCode());
        b_2<String, Integer> reversed = new b_2<>();
        reversed.g("b", 2);
        reversed.g("a", 1);
        assertNotEquals(first, reversed);
        assertNotEquals(first, map(new b_2<>(), "a"));
    }
}
