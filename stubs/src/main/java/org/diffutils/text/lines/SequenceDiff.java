/*
 * Stand-in for the org.diffutils line-diff library, which no package registry serves. It keeps the one call
 * the protobuf compare viewer makes and hands the diff itself to java-diff-utils.
 */
package org.diffutils.text.lines;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.Arrays;
import java.util.List;

/**
 * The line diff of two texts, each given as its lines.
 */
public class SequenceDiff<T> {

    private final List<T> original;
    private final List<T> revised;

    public SequenceDiff(T[] original, T[] revised) {
        this.original = Arrays.asList(original);
        this.revised = Arrays.asList(revised);
    }

    /**
     * @return the changes that turn the original lines into the revised ones, in order
     */
    public List<AbstractDelta<T>> compute() {
        return DiffUtils.diff(original, revised).getDeltas();
    }
}
