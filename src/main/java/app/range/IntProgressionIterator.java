/*
 * Walks an int progression from first toward last by step. pending answers hasNext, and next holds
 * the value to return. last must be reachable from first in whole steps, because stopping depends
 * on next equalling last exactly.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    public final int step;
    public final int last;
    public boolean pending;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean z_2 = true;
        // The progression is empty when a positive step starts above last or a non-positive step
        // starts below it.
        if (step > 0 ? first > last : first < last) {
            z_2 = false;
        }
        this.pending = z_2;
        this.next = !z_2 ? last : first;
    }

    @Override
    public final boolean hasNext() {
        return this.pending;
    }

    @Override
    public final int nextInt() {
        int value = this.next;
        // Reaching last clears pending instead of adding step, so next never moves past last and
        // cannot overflow. Example: first 1, last 5, step 2 yields 1, 3, 5.
        if (value == this.last) {
            if (!this.pending) {
                // Calling again after last was returned throws NoSuchElementException.
                throw new NoSuchElementException();
            }
            this.pending = false;
        } else {
            this.next += this.step;
        }

        return value;
    }
}
