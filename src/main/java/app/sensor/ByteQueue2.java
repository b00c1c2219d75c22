package app.sensor;

import android.util.Pair;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Очередь байтовых пакетов с блокировкой.
 */
public class ByteQueue2 {
    /**
     * LinkedList is not thread-safe, so additions and removals go through this lock.
     */
    private Lock lock;
    private Queue<QueueItem> items = new LinkedList<>();

    class QueueItem {
        private byte[] data;
        private int dataLen;

        QueueItem(byte[] data, int offset, int dataLen) {
            this.data = data;
            this.dataLen = dataLen;
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return dataLen;
        }
    }

    ByteQueue2() {

        lock = new ReentrantLock();
    }

    // Извлекает пакет из очереди; при пустой очереди - пустой массив и длина 0
    Pair<byte[], Integer> poll() {
        if (items.size() == 0) {
            return new Pair<>(new byte[0], 0);
        }
        lock.lock();
        QueueItem item = items.poll();
        lock.unlock();
        if (item == null) {
            return new Pair<>(new byte[0], 0);
        }

        // This returns the array passed to enqueue, not a copy. Use the returned length, since the
        // array may be longer.
        return new Pair<byte[], Integer>(item.getData(), item.getLength());
    }

    /**
     * The caller's array is stored by reference and must not be reused until it has been polled.
     */
    void enqueue(byte[] data, int start, int length) {

        lock.lock();
        QueueItem item = new QueueItem(data, start, length);
        items.add(item);
        lock.unlock();
    }

    int size() {
        return items.size();
    }
}
