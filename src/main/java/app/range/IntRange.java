/*
 * Inclusive integer range on Kotlin's IntProgression whose equality, hash and text use only the
 * first and last values, never the step.
 */
package app.range;

import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {
    /**
     * Empty because its first value 1 is above its last value 0.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof IntRange)) {
            return false;
        } else {
            // Any two empty ranges are equal, so 5..2 equals EMPTY.
            return this.isEmpty() && ((IntRange) other).isEmpty() || this.getFirst() == ((IntRange) other).getFirst() && this.getLast() == ((IntRange) other).getLast();
        }
    }

    @Override
    public final int hashCode() {
        // Every empty range hashes to -1 to agree with equals; 2..7 hashes to 2*31+7 = 69.
        return this.isEmpty() ? -1 : this.getFirst() * 31 + this.getLast();
    }

    @Override
    public final boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getFirst());
        sb.append("..");
        sb.append(this.getLast());
        return sb.toString();
    }
}
