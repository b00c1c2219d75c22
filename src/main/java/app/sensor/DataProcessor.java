/*
 * Runs one worker thread that reads the USB driver, buffers the bytes in a ByteQueue and matches
 * them against the reply that the Transport expects for the last sent frame. Only one frame is
 * outstanding at a time. Queued frames wait until the current one is answered, or until it times
 * out twice, which delivers null to receive. A caller sets callback, then calls start with an
 * opened driver, then append for each frame, and finally stop.
 */
package app.sensor;

import android.util.Pair;

import app.log.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataProcessor
{
	Transport callback;
	private UsbSerialDriver driver;
	private ByteQueue byteQueue;
	private PacketQueue packetQueue;
	private byte[] pending;
	private Thread worker;
	private Lock lock = new ReentrantLock();
	boolean running = false;
	long lastSendTime;
	int timeout = 500;
	private int pendingOffset = 0;

	private void processLoop()
	{
		try
		{
			// stop clears running, which ends the loop after the current iteration.
			while (running && (byteQueue != null) && (driver != null))
			{
				byte[] data = new byte[1024];
				// Read data from driver
				int bytesRead = driver.read(data);
				if (bytesRead != -1)
					enqueue(Arrays.copyOf(data, bytesRead));
				// Process pending parts of packet
				lock.lock();

				if (byteQueue.size() > 0)
				{
					// With no frame outstanding, pending is null and take returns empty. Otherwise
					// the reply is pending followed by pendingOffset more bytes; for example, a
					// 2-byte prefix with offset 3 delivers a 5-byte buffer.
					byte[] remainder = byteQueue.take(pending, pendingOffset);

					if ((remainder != null) && (remainder.length > 0))
					{
						byte buf[] = new byte[pending.length + remainder.length];
						System.arraycopy(pending, 0, buf, 0, pending.length);
						System.arraycopy(remainder, 0, buf, pending.length, remainder.length);
						clearPending();
						callback.receive(buf);
						Thread.sleep(20);
					}
				}
				// Re-send unanswered packet once after timeout
				if (retryFrame != null)
				{
					// timeout is in milliseconds. With 500, the frame is resent once after more
					// than 500 ms, and if the retry also gets no answer after another 500 ms,
					// receive gets null.
					long curSendTime = new Date().getTime();
					if (curSendTime - lastSendTime > timeout)
					{
						if (!retried)
						{
							// The old prefix is cleared here, and sendPacket sets it again from
							// parse.
							pending = null;
							retried = true;
							if (!sendPacket(retryFrame, timeout))
							{
								clearPending();
								callback.receive(null);
							}
						}
						else
						{
							clearPending();
							callback.receive(null);
						}
					}
				}
				// Send packet if no packet pending
				else if (packetQueue.size() > 0)
				{
					// New frames are only taken when no frame is awaiting a reply.
					Pair<byte[], Integer> temp = packetQueue.poll();
					if (!sendPacket(temp.first, temp.second))
					{
						clearPending();
						callback.receive(null);
					}
				}
				lock.unlock();
				Thread.sleep(10);
			}
		}
		catch (InterruptedException e)
		{
			Logger.logThrowable(e);
		}
	}

	private boolean sendPacket(byte[] frame, int packetTimeout)
	{
		boolean result = false;
		lock.lock();

		try
		{
			timeout = packetTimeout;
			// The expected reply prefix and length are stored before the write, so a fast reply
			// can already be matched. The lock is reentrant, so this call works while processLoop
			// holds it.
			Pair<byte[], Integer> temp = callback.parse(frame);
			pending = temp.first;
			pendingOffset = temp.second;
			retryFrame = frame;
			lastSendTime = new Date().getTime();
			result = driver.write(frame);
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
		}

		lock.unlock();
		return result;
	}

	private void clearPending()
	{
		try
		{
			retryFrame = null;
			pending = null;
			retried = false;
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
		}
	}

	void stop()
	{
		try
		{
			running = false;

			// Spins until the worker exits. This can last up to one blocking read of about 2000
			// ms.
			while (worker != null && worker.isAlive())
			{

			}

			if (driver != null)
				driver.close();

			byteQueue = null;
			driver = null;
			packetQueue = null;
			pending = null;
			retryFrame = null;
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
		}
	}

	byte[] retryFrame = null;
	boolean retried = false;

	void enqueue(byte[] data)
	{
		byteQueue.push(data);
	}

	public void append(byte[] frame, int packetTimeout)
	{
		try
		{
			packetQueue.enqueue(frame, 0, packetTimeout);
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
		}
	}

	boolean start(UsbSerialDriver driver)
	{
		try
		{
			// callback must be set before start, because the worker calls parse and receive on it.
			if (callback == null)
				return false;
			this.driver = driver;
			byteQueue = new ByteQueue();
			packetQueue = new PacketQueue();
			running = true;
			worker = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					processLoop();
				}
			});
			worker.setName("CM_ProcessDataThread");
			worker.start();

			// Spins until the worker thread has started.
			while (!worker.isAlive())
			{

			}
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
			return false;
		}
		return true;
	}

	/**
	 * parse gives the expected reply prefix and the number of bytes that follow it. receive gets
	 * the whole reply, or null on a failed send or a second timeout.
	 */
	interface Transport
	{
		Pair<byte[], Integer> parse(byte[] frame);

		void receive(byte[] buffer);
	}
}
