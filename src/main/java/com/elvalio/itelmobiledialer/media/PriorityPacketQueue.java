package com.elvalio.itelmobiledialer.media;

import audio.PlayoutPacket;

import java.util.PriorityQueue;

/** The jitter buffer: packets in sequence order, played once jitterLength of them wait; repeats are dropped. */
public final class PriorityPacketQueue {
    private final PriorityQueue<PlayoutPacket> queue = new PriorityQueue<>((a, b) -> Integer.compare(a.sequence, b.sequence));
    private final int capacity, jitterLength;
    private final java.util.BitSet seen = new java.util.BitSet(65536);
    private boolean filling = true;

    public PriorityPacketQueue(int capacity, int maxPacket, int jitterLength) {
        this.capacity = capacity;
        this.jitterLength = Math.max(jitterLength, 1);
    }

    public synchronized void enqueue(PlayoutPacket p) {
        if (queue.size() >= capacity) queue.poll();
        queue.add(p);
        seen.set(p.sequence & 0xFFFF);
        seen.clear(p.sequence + 32768 & 0xFFFF);
        notifyAll();
    }

    /** True when sequence is new. */
    public synchronized boolean isUniqueSequence(int sequence) { return !seen.get(sequence & 0xFFFF); }

    /** The next packet, waiting up to 20 ms; null while the buffer fills. */
    public synchronized PlayoutPacket dequeue() throws InterruptedException {
        if (queue.isEmpty()) {
            filling = true;
            wait(20);
        }
        if (filling && queue.size() < jitterLength) return null;
        filling = false;
        return queue.poll();
    }

    public synchronized void reset() {
        queue.clear();
        seen.clear();
        filling = true;
    }
}
