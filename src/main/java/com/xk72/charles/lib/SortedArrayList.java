package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An ArrayList kept in comparator order by adding and removing through addSortedIfAbsent and
 * removeSorted, which find their place by binary search. Elements that compare equal but are not
 * equal may stand side by side; a new one goes after them.
 */
public class SortedArrayList<T> extends ArrayList<T> {

    /**
     * May be null; insertionPoint, addSortedIfAbsent and removeSorted then throw
     * NullPointerException.
     */
    private final Comparator<? super T> comparator;

    public SortedArrayList(Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    protected SortedArrayList(List<? extends T> elements, Comparator<? super T> comparator) {
        super(elements);
        this.comparator = comparator;
    }

    public Comparator<? super T> getComparator() {
        return comparator;
    }

    /**
     * The index after the last element that does not sort after element.
     */
    protected final int insertionPoint(T element) {
        int low = 0;
        int high = size();
        while (low < high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows.
            int mid = (low + high) >>> 1;
            // <= 0 moves past equal elements, e.g. inserting 2 into [1, 2, 2, 3] gives index 3.
            if (comparator.compare(get(mid), element) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * The index of element among the elements that compare equal to it, or -1.
     */
    private int indexOfSorted(T element) {
        // Walks back through the run of elements that compare equal, using equals to find this
        // one; the cost grows with the run's length.
        for (int i = insertionPoint(element) - 1; i >= 0 && comparator.compare(get(i), element) == 0; i--) {
            if (get(i).equals(element)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds element in order unless it is already in the list.
     *
     * @return the index it was added at, or a negative number if it was already there
     */
    public int addSortedIfAbsent(T element) {
        if (indexOfSorted(element) >= 0) {
            return -1;
        }
        int index = insertionPoint(element);
        // Placed after the equal-comparing run, so among equal elements the order of adding is
        // kept.
        super.add(index, element);
        return index;
    }

    /**
     * @return the index element was removed from, or a negative number if it was not in the list
     */
    public int removeSorted(T element) {
        int index = indexOfSorted(element);
        if (index >= 0) {
            // The int overload removes by position, even when T is Integer.
            remove(index);
        }
        return index;
    }
}
