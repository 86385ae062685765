package com.xk72.charles.lib;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A list whose add puts each element in comparator order. Elements can change after they were
 * added so that the list is only somewhat sorted; checkSorted tells whether one element is still in
 * place, so the caller can remove and add it again. Without a comparator, add appends.
 */
public class SomewhatSortedArrayList<T> extends SortedArrayList<T> {

    public SomewhatSortedArrayList(Comparator<? super T> comparator) {
        super(comparator);
    }

    /**
     * A list with these elements, in their order, and no comparator.
     */
    public SomewhatSortedArrayList(List<? extends T> elements) {
        // Without a comparator, add appends and checkSorted is always true.
        super(elements, null);
    }

    @Override
    public boolean add(T element) {
        if (getComparator() == null) {
            return super.add(element);
        }
        // Equal-comparing elements go after existing ones. If elements changed since they were
        // added, the binary search may find a place that is out of order.
        super.add(insertionPoint(element), element);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> elements) {
        // Each element is placed on its own; the collection's order does not matter.
        for (T element : elements) {
            add(element);
        }
        return !elements.isEmpty();
    }

    /**
     * True if the element at index sorts neither before the one before it nor after the one after
     * it; always true without a comparator or for an index outside the list.
     */
    public boolean checkSorted(int index) {
        Comparator<? super T> comparator = getComparator();
        if (comparator == null || index < 0 || index >= size()) {
            return true;
        }
        T element = get(index);
        // Only neighbours are compared; equal neighbours count as in order.
        return (index == 0 || comparator.compare(get(index - 1), element) <= 0)
                && (index == size() - 1 || comparator.compare(element, get(index + 1)) <= 0);
    }
}
