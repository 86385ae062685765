/*
 * Pairs named sort options for model nodes with their comparators; the name and start time options
 * sort ascending, while every other option wraps its comparator in ReversedModelComparator.
 */
package com.xk72.charles.model;

import java.util.Comparator;

public enum ModelNodeComparator {

    STRING("Name", ModelNodeNameComparator.INSTANCE),
    START_TIME("Start Time", new EarliestStartTimeComparator()),
    END_TIME("End Time", new ReversedModelComparator(new LatestTimeComparator())),
    REQUEST_SIZE("Request Size", new ReversedModelComparator(new RequestSizeComparator())),
    RESPONSE_SIZE("Response Size", new ReversedModelComparator(new TotalResponseSizeComparator())),
    SIZE("Size", new ReversedModelComparator(new TotalSizeComparator())),
    DURATION("Duration", new ReversedModelComparator(new DurationComparator()));

    private final String name;

    private final Comparator<ModelNode> comparator;

    /**
     * The raw comparators, such as EarliestStartTimeComparator, are accepted as
     * Comparator<ModelNode> through unchecked conversion.
     */
    private ModelNodeComparator(final String name, final Comparator<ModelNode> comparator) {
        this.name = name;
        this.comparator = comparator;
    }

    public final String getName() {
        return name;
    }

    public final Comparator<ModelNode> getComparator() {
        return comparator;
    }

}
