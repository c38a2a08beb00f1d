/*
 * Keeps a growable, index-addressed list in an Object array, where length counts the used slots
 * and capacity the allocated ones. Every write goes through checkLength, which swaps in a larger
 * copy before the slot is stored. Reads by position use get or opt. enumeration walks only the
 * non-null elements, while allIterator visits every slot up to length.
 */
package v.common.util;

import java.util.Enumeration;
import java.util.Iterator;

import v.common.helper.NumberHelper;

public class AutoArray<V> {
    protected final int stepLength;
    protected V[] array;
    /**
     * Slots below length may hold null, since set can jump past the current end.
     */
    protected int length;
    protected int capacity;

    public AutoArray() {
        this(8, 8);
    }

    /**
     * Capacity is at least 8, and the step is clamped to 1..8192, so AutoArray(3, 0) starts with
     * capacity 8 and step 1.
     */
    public AutoArray(int initialCapacity, int step) {
        int minCapacity = initialCapacity > 8 ? initialCapacity : 8;
        int stepValue = step > 0 ? step : 1;
        this.stepLength = stepValue < 8192 ? stepValue : 8192;
        this.length = 0;
        this.array = (V[]) new Object[minCapacity];
        this.capacity = this.array.length;
    }

    /**
     * Only the upper bound is checked here; a negative index fails in the array access itself.
     */
    public final V get(int index) {
        if (index < this.length) {
            return this.array[index];
        }
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    public final V opt(int index) {
        if (index < this.length && index > -1) {
            return this.array[index];
        }
        return null;
    }

    /**
     * Setting index 10 on an empty list makes length 11, with slots 0..9 left null.
     */
    public final V set(int index, V value) {
        int newLength = index + 1;
        this.checkLength(newLength);
        this.length = this.length > newLength ? this.length : newLength;
        V old = this.array[index];
        this.array[index] = value;
        return old;
    }

    /**
     * length is bumped before growing so that checkLength sees the slot about to be written; the
     * result is the new length.
     */
    public final int add(V value) {
        int newLength = ++this.length;
        this.checkLength(newLength);
        this.array[newLength - 1] = value;
        return newLength;
    }

    public final V popLast() {
        V o = null;
        int length = this.length;

        // Removes the last non-null element, dropping any trailing nulls as well
        while (length > 0) {
            if ((o = this.array[--length]) != null) {
                this.array[length] = null;
                break;
            }
        }

        // For [a, b, null, null] this returns b and leaves length 1.
        this.length = length;
        return o;
    }

    /**
     * Stored references stay in the array, so a later setLength can expose them again.
     */
    public final void clear() {
        this.length = 0;
    }

    public final int setLength(int length) {
        int oldLength = this.length;
        this.checkLength(length);
        this.length = length;
        return oldLength;
    }

    public final int length() {
        return this.length;
    }

    public final int capacity() {
        return this.capacity;
    }

    /**
     * The shortfall above the current capacity is passed, together with stepLength, to
     * NumberHelper.cell, and the result is added back onto current.
     */
    protected int getNewCapacity(int required, int current) {
        return NumberHelper.cell(required - current, stepLength) + current;
    }

    /**
     * Growth copies the whole old array, so existing slots keep their positions.
     */
    @SuppressWarnings("unchecked")
    private final void checkLength(int required) {
        if (required > this.capacity) {
            Object[] grown = new Object[getNewCapacity(required, this.capacity)];
            System.arraycopy(this.array, 0, grown, 0, this.array.length);
            this.array = (V[]) grown;
            this.capacity = grown.length;
        }
    }

    /**
     * The first non-null value is found up front, because EnumIt signals its end with a null
     * value.
     */
    public final Enumeration<V> enumeration() {
        int index = -1;
        V value = null;

        // Position on the first non-null element
        do {
            index++;
        } while (index < this.length && (value = this.array[index]) == null);

        return new EnumIt(index, value);
    }

    /**
     * This iterator yields nulls too, unlike enumeration.
     */
    public final Iterator<V> allIterator() {
        return new It();
    }

    public final String toString() {
        Object[] array = this.array;
        int length = this.length;
        StringBuilder builder = new StringBuilder(length * 8 + 16);

        for (int i = 0; i < length; i++) {
            builder.append(',').append(array[i]);
        }

        // Each element is prefixed with a comma, and substring(1) drops the leading one.
        return length > 0 ? '[' + builder.substring(1) + ']' : "[]";
    }

    private class It implements Iterator<V> {
        private int index = -1;

        public boolean hasNext() {
            return this.index + 1 < AutoArray.this.length;
        }

        public V next() {
            return AutoArray.this.array[++this.index];
        }

        /**
         * The slot is nulled but length is unchanged, so the removed position still counts.
         */
        public void remove() {
            AutoArray.this.array[this.index] = null;
        }
    }

    private class EnumIt implements Enumeration<V> {
        private int index;
        private V value;

        public EnumIt(int index, V value) {
            this.index = index;
            this.value = value;
        }

        /**
         * A null element ends the check, so stored nulls are skipped rather than returned.
         */
        public boolean hasMoreElements() {
            return this.value != null;
        }

        public V nextElement() {
            V value = this.value;

            // Advance to the next non-null element; none left leaves value null
            this.value = null;
            while (++this.index < AutoArray.this.length && (this.value = AutoArray.this.array[this.index]) == null) ;

            return value;
        }
    }
}
