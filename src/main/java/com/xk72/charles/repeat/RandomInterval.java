/*
 * Draws uniform random ints from min to max inclusive, and raises a max below min to min.
 */
package com.xk72.charles.repeat;

import java.util.Random;

final class RandomInterval {

    private final int min;
    private final int max;
    private final int range;
    private final Random random;

    public RandomInterval(int min, int max) {
        this.min = min;
        this.max = Math.max(min, max);
        this.range = this.max - this.min;
        this.random = range == 0 ? null : new Random();
    }

    public final int next() {
        if (range == 0) {
            return min;
        } else {
            // With min 2 and max 5, range is 3 and nextInt(4) gives 0 to 3, so the result is 2 to
            // 5.
            return min + random.nextInt(range + 1);
        }
    }
}
