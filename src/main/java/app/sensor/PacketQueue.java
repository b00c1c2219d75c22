/*
 * Keeps byte packets in first-in, first-out order, each with a timeout that poll hands back beside
 * it. Producers call enqueue and a consumer calls poll; both change the one shared LinkedList only
 * while holding the same ReentrantLock, and poll returns the packet together with its timeout as
 * an android.util.Pair.
 */
package app.sensor;

import android.util.Pair;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Очередь байтовых пакетов с блокировкой.
 */
public class PacketQueue {
    /**
     * LinkedList is not thread-safe, so additions and removals go through this lock.
     */
    private Lock lock;
    private Queue<QueueItem> items = new LinkedList<>();

    /**
     * Holds one queued packet by reference together with its timeout, the two values poll returns
     * as a Pair.
     */
    class QueueItem {
        private byte[] data;
        private int timeout;

        QueueItem(byte[] data, int offset, int timeout) {
            this.data = data;
            this.timeout = timeout;
        }

        public byte[] getData() {
            return data;
        }

        public int getTimeout() {
            return timeout;
        }
    }

    PacketQueue() {

        lock = new ReentrantLock();
    }

    // Извлекает пакет из очереди; при пустой очереди - пустой массив и таймаут 0
    Pair<byte[], Integer> poll() {
        if (items.size() == 0) {
            return new Pair<>(new byte[0], 0);
        }
        lock.lock();
        QueueItem item = items.poll();
        lock.unlock();
        // Another poll may take the last item between the unlocked size check and lock(), so a
        // null from Queue.poll gets the same empty result.
        if (item == null) {
            return new Pair<>(new byte[0], 0);
        }

        // This returns the array passed to enqueue, not a copy, together with its reply timeout.
        return new Pair<byte[], Integer>(item.getData(), item.getTimeout());
    }

    /**
     * The caller's array is stored by reference and must not be reused until it has been polled.
     */
    void enqueue(byte[] data, int start, int timeout) {

        lock.lock();
        QueueItem item = new QueueItem(data, start, timeout);
        items.add(item);
        lock.unlock();
    }

    int size() {
        return items.size();
    }
}
