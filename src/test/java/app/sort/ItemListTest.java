/*
 * Checks that sorted returns items in ascending order and keeps items with equal orders in the
 * order they were added.
 */
package app.sort;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ItemListTest {

    @Test
    public void itemsComeBackInAscendingOrderAndEqualOrdersAsAdded() {
        ItemList<String> list = new ItemList<>();
        list.add("c", 3);
        list.add("b1", 2);
        list.add("a", 1);
        // b1 and b2 share order 2 and are added apart, so b1 coming before b2 shows the sort is
        // stable.
        list.add("b2", 2);

        assertEquals(Arrays.asList("a", "b1", "b2", "c"), list.sorted());
    }
}
