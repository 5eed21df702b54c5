package app.sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds items, each with an order, and gives them back in ascending order of it.
 */
public final class ItemList<T> {

    private final List<SortableItem<T>> items = new ArrayList<>();

    public void add(T item, int order) {
        items.add(new SortableItem<>(item, order));
    }

    /**
     * The sort is stable, so items with equal orders keep the order they were added in.
     */
    public List<T> sorted() {
        List<SortableItem<T>> copy = new ArrayList<>(items);
        Collections.sort(copy, new RecordComparator());
        List<T> result = new ArrayList<>();
        for (SortableItem<T> s : copy) {
            result.add(s.item);
        }
        return result;
    }

    static final class SortableItem<T> {
        final T item;
        final int order;

        SortableItem(T item, int order) {
            this.item = item;
            this.order = order;
        }
    }
}
