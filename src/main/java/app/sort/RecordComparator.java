/*
 * Orders ItemList.SortableItem objects by ascending order field, returning the difference of the
 * two order values.
 */
package app.sort;

import java.util.Comparator;

final class RecordComparator implements Comparator<ItemList.SortableItem> {

    RecordComparator() {
    }

    public int compare(ItemList.SortableItem s1, ItemList.SortableItem s2) {
        return s1.order - s2.order;
    }
}
