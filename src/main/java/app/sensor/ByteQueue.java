/*
 * Holds a FIFO of bytes that the USB reader appends to and the packet matcher consumes. push and
 * take run under one lock; size reads the queue without it.
 */
package app.sensor;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ByteQueue
{
	private Queue<Byte> queue = new LinkedList<>();
	private Lock lock = new ReentrantLock();

	ByteQueue()
	{
	}

	int size()
	{
		return queue.size();
	}

	void push(byte[] data)
	{
		lock.lock();
		for (byte aData : data)
			queue.add(aData);
		lock.unlock();
	}

	// Drops bytes until the prefix is matched, then returns the given number of bytes that follow it
	byte[] take(byte[] prefix, int size)
	{
		byte[] result = new byte[0];

		if (prefix == null)
			return result;

		lock.lock();

		// The loop only runs while the queue holds enough bytes for the prefix plus the body. If
		// there are not enough, take returns an empty array and nothing is consumed.
		while (queue.size() >= prefix.length + size)
		{
			boolean found = true;

			for (int i = 0; i < prefix.length; i++)
			{
				if (queue.peek() == prefix[i])
					queue.poll();
				else
				{
					// A mismatch drops the already matched prefix bytes and the mismatching byte,
					// and the search then restarts. For example, with prefix AA 55, size 2 and
					// queue 01 AA 55 07 08, the first pass drops 01 and the second returns 07 08.
					found = false;
					queue.poll();
					break;
				}
			}

			if (found)
			{
				result = new byte[size];
				for (int i = 0; i < size; i++)
				{
					result[i] = queue.poll();
				}
				break;
			}
		}
		lock.unlock();
		return result;
	}
}
