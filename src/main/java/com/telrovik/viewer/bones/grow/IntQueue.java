package com.telrovik.viewer.bones.grow;

/** Grow-on-demand ring buffer of ints. Starts at the given capacity (at least 16), doubles when full and
 * preserves FIFO order. {@link IntQueue#clear()} makes one instance reusable without discarding its current allocation. */
final class IntQueue {
    private int[] items;
    private int head;
    private int size;

    IntQueue(int capacity) {
        items = new int[Math.max(16, capacity)];
    }

    boolean isEmpty() {
        return size == 0;
    }

    void add(int value) {
        if (size == items.length) {
            // Growth doubles the array, capped just below Integer.MAX_VALUE.
            int[] grown = new int[Math.toIntExact(Math.min((long) Integer.MAX_VALUE - 8, 2L * items.length))];
            // Unwraps the ring: head..end goes first, then 0..head, so FIFO order is kept and head
            // can reset to 0.
            int tail = items.length - head;
            System.arraycopy(items, head, grown, 0, tail);
            System.arraycopy(items, 0, grown, tail, head);
            items = grown;
            head = 0;
        }
        items[(head + size) % items.length] = value;
        size++;
    }

    /**
     * Precondition: the queue is not empty; callers check isEmpty first.
     */
    int poll() {
        int value = items[head];
        head = (head + 1) % items.length;
        size--;
        return value;
    }

    /**
     * Keeps the current array, so reuse does not reallocate.
     */
    void clear() {
        head = 0;
        size = 0;
    }
}
