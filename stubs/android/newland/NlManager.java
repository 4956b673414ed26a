/*
 * Stand-in for the terminal's "k21_service" system service (android.newland.NlManager) and the
 * K21 secure module behind it, so that the library runs under Robolectric. It is not the
 * terminal's code, and the jar leaves it out: on the terminal the real service is there. Each
 * write by the app is one request to the K21.
 */
package android.newland;

import android.content.Context;
import android.net.LocalSocket;

import com.newland.k21controller.K21ControllerCmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class NlManager {

	private final int status;
	private static final Timer TIMER = new Timer(true);
	private Link toApp;
	/**
	 * The transaction the K21 holds, null when none; it sends TRANS_TIMEOUT_FAIL when it runs.
	 */
	private TimerTask transaction;

	/**
	 * @param status what getK21Status reports: 0 normal, -1 abnormal, -2 security attack
	 */
	public NlManager(int status) {
		this.status = status;
	}

	public int getK21Status() {
		return status;
	}

	public LocalSocket connect(Context context) {
		final Link in = toApp = new Link();
		final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				send(answer(Arrays.copyOfRange(b, off, off + len)));
			}
		};
		return new LocalSocket() {
			@Override
			public InputStream getInputStream() {
				return in;
			}

			@Override
			public OutputStream getOutputStream() {
				return out;
			}

			// This close() does nothing, unlike Android's LocalSocket, whose close() shuts the
			// socket and its streams. Here the input stays readable until the Link itself is
			// closed.
			@Override
			public void close() {
				// nothing native to close: the app drops the streams
			}
		};
	}

	/**
	 * The K21's reply to one request; an empty array for none.
	 */
	protected byte[] answer(byte[] request) {
		byte cmd = request[0];
		if (cmd == K21ControllerCmd.MPOS_STX)
			return reply(request);
		if (cmd == K21ControllerCmd.CMD_INQUIRE[0])
			return K21ControllerCmd.K21_NORMAL;
		if (cmd == K21ControllerCmd.START_TRANS[0])
			return startTransaction((request[1] & 0xFF) << 8 | request[2] & 0xFF);
		if (cmd == K21ControllerCmd.END_TRANS[0])
			return endTransaction();
		if (cmd == K21ControllerCmd.CMD_CANCEL[0])
			return K21ControllerCmd.CMD_CANCEL_SUCCESS;
		return new byte[0];
	}

	/**
	 * Puts bytes on the link towards the app, as the K21 does on its own.
	 */
	protected void send(byte[] bytes) {
		toApp.put(bytes);
	}

	private synchronized byte[] startTransaction(int seconds) {
		if (transaction != null)
			return K21ControllerCmd.START_TRANS_ALREADY;
		transaction = new TimerTask() {
			@Override
			public void run() {
				synchronized (NlManager.this) {
					if (transaction != this)
						return; // ended meanwhile
					transaction = null;
					send(K21ControllerCmd.TRANS_TIMEOUT_FAIL);
				}
			}
		};
		TIMER.schedule(transaction, seconds * 1000L);
		return K21ControllerCmd.START_TRANS_SUCCESS;
	}

	private synchronized byte[] endTransaction() {
		if (transaction == null)
			return K21ControllerCmd.END_TRANS_ALREADY;
		transaction.cancel();
		transaction = null;
		return K21ControllerCmd.END_TRANS_SUCCESS;
	}

	/**
	 * A request frame is STX, length (2 BCD bytes), command (2), '/', serial, data, ETX, LRC. The
	 * reply has the same command and serial, response code "00" before the data, and an LRC that is
	 * the XOR of the bytes from the length through ETX.
	 */
	private static byte[] reply(byte[] request) {
		byte[] reply = new byte[request.length + 2];
		int length = request.length - 3;
		reply[0] = request[0];
		reply[1] = (byte) (length / 1000 << 4 | length / 100 % 10);
		reply[2] = (byte) (length / 10 % 10 << 4 | length % 10);
		System.arraycopy(request, 3, reply, 3, 4);
		reply[7] = 0x30;
		reply[8] = 0x30;
		System.arraycopy(request, 7, reply, 9, request.length - 9);
		reply[reply.length - 2] = 0x03;
		for (int i = 1; i < reply.length - 1; i++)
			reply[reply.length - 1] ^= reply[i];
		return reply;
	}

	/**
	 * The bytes on their way to the app, which any thread may read (a pipe refuses writes once its
	 * last reader has ended). The bytes of one send arrive together, as from one socket write.
	 */
	private static class Link extends InputStream {
		private byte[] pending = new byte[0];
		private boolean closed;

		synchronized void put(byte[] bytes) {
			byte[] more = Arrays.copyOf(pending, pending.length + bytes.length);
			System.arraycopy(bytes, 0, more, pending.length, bytes.length);
			pending = more;
			notifyAll();
		}

		@Override
		public synchronized int available() throws IOException {
			if (closed)
				throw new IOException("socket closed");
			return pending.length;
		}

		@Override
		public synchronized void close() {
			closed = true;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			read(b, 0, 1);
			return b[0] & 0xFF;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			try {
				while (len > 0 && pending.length == 0)
					wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			int n = Math.min(len, pending.length);
			System.arraycopy(pending, 0, b, off, n);
			pending = Arrays.copyOfRange(pending, n, pending.length);
			return n;
		}
	}
}
