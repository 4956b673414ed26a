package com.newland.k21controller;

import static com.newland.k21controller.CommandInvokeResult.*;
import static com.newland.k21controller.K21ControllerCmd.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.net.LocalSocket;
import android.newland.NlManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class K21ControllerManagerTest {

	/** The K21's reply to CMD_GET_LASTKEY, and a CONTINUE packet before it. */
	private static final byte[] REPLY = { 0x02, 0x00, 0x06, (byte) 0xB1, 0x01, 0x2F, 0x7B, 0x30, 0x30, 0x03, (byte) 0xE1 };
	/**
	 * PACKET differs from REPLY only in its response code, "08" instead of "00", and its LRC, 0xE9
	 * instead of 0xE1, since 0x30 ^ 0x38 = 0x08.
	 */
	private static final byte[] PACKET = { 0x02, 0x00, 0x06, (byte) 0xB1, 0x01, 0x2F, 0x7B, 0x30, 0x38, 0x03, (byte) 0xE9 };
	private static final K21DeviceCommand LAST_KEY = new K21DeviceCommand(CMD_GET_LASTKEY);

	/** The manager keeps the first Context it is given, so each test's K21 is registered there. */
	private static Application context;
	private K21ControllerManager manager;

	/** The stand-in, recording what the app writes; replies that a test queues go first. */
	static class K21 extends NlManager {
		/**
		 * These are thread-safe collections because answer runs on whichever thread the manager
		 * writes from, while the test thread reads them.
		 */
		final List<byte[]> requests = new CopyOnWriteArrayList<>();
		final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();
		/**
		 * The socket from the latest connect, so a test can break the link by closing its input
		 * stream.
		 */
		LocalSocket socket;

		K21(int status) {
			super(status);
		}

		@Override
		public LocalSocket connect(Context context) {
			return socket = super.connect(context);
		}

		@Override
		protected byte[] answer(byte[] request) {
			// The request is recorded before a reply is chosen, so requests and got include those
			// answered from the queue. A queued empty array means no reply, since sending it adds
			// nothing to the link.
			requests.add(request);
			byte[] reply = replies.poll();
			return reply != null ? reply : super.answer(request);
		}

		@Override
		public void send(byte[] bytes) {
			// Redeclared public so the test methods can call send on a K21 to push bytes
			// unprompted.
			super.send(bytes);
		}

		boolean got(byte[] request) {
			// Compares contents, because each recorded request is a fresh copy made by the stub's
			// stream, never the constant itself.
			return requests.stream().anyMatch(r -> Arrays.equals(r, request));
		}
	}

	private K21ControllerManager register(NlManager k21) {
		if (context == null)
			context = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(context).setSystemService("k21_service", k21);
		return manager = K21ControllerManager.getInstance(context);
	}

	private K21 connect() throws ControllerException {
		K21 k21 = new K21(DEVICE_NORMAL);
		register(k21).connect();
		return k21;
	}

	@After
	public void close() {
		// Leaves each test disconnected, so the singleton carries no open link into the next test.
		if (manager != null)
			manager.close();
	}

	@Test
	public void connect_isPrepared() throws Exception {
		connect();
		assertTrue(manager.isConnected());
		assertEquals(K21Status.PREPARED, manager.getK21Status());
	}

	@Test
	public void connect_failsOnAttackAndAbnormality() {
		assertNull(K21ControllerManager.getInstance(null));
		ControllerException e = assertThrows(ControllerException.class, () -> register(new K21(SECURITY_ATTACK)).connect());
		assertEquals(K21Status.SECURITY_ATTACK, e.getK21Status());
		assertEquals("[SECURITY_ATTACK]Device security attack! Need clear security！", e.getLocalizedMessage());
		// not connected: the cached status, with no I/O
		assertEquals(K21Status.SECURITY_ATTACK, manager.getK21Status());
		e = assertThrows(ControllerException.class, () -> register(new K21(DEVICE_ABNORMALITY)).connect());
		assertEquals(K21Status.CONNECT_FAILED, e.getK21Status());
		assertEquals("[CONNECT_FAILED]Device connect abnoramlity!Try to reboot device!", e.getLocalizedMessage());
		assertFalse(manager.isConnected());
	}

	@Test
	public void getK21Status_asksTheK21() throws Exception {
		K21 k21 = connect();
		assertEquals(K21Status.PREPARED, manager.getK21Status());
		// The status comes from a fresh CMD_INQUIRE written to the K21, not from a value kept at
		// connect.
		assertTrue(k21.got(CMD_INQUIRE));
	}

	@Test
	public void getK21Status_abnormalAndAttackReplies() throws Exception {
		K21 k21 = connect();
		// The queued reply answers only the next inquiry, and later inquiries fall back to
		// K21_NORMAL.
		k21.replies.add(K21_ABNORMAL);
		assertEquals(K21Status.CONNECT_FAILED, manager.getK21Status());
		k21.send(K21_NORMAL); // the K21 recovers
		// Gives the reader time to take the unprompted byte before the next inquiry is written.
		Thread.sleep(100);
		k21.replies.add(K21_SAFE_TIGGER);
		assertEquals(K21Status.SECURITY_ATTACK, manager.getK21Status());
		k21.send(K21_NORMAL);
		Thread.sleep(100);
		// no reply: CONNECT_FAILED on time
		k21.replies.add(new byte[0]);
		// Runs on another thread, so a hang fails the test at five seconds instead of blocking it.
		FutureTask<K21Status> status = new FutureTask<>(manager::getK21Status);
		new Thread(status).start();
		assertEquals(K21Status.CONNECT_FAILED, status.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void beginTransactions_sendsItsSeconds() throws Exception {
		K21 k21 = connect();
		// Two minutes go over as 120 seconds, 0x0078, high byte first after the command byte.
		manager.beginTransactions(2, TimeUnit.MINUTES, null);
		assertArrayEquals(new byte[] { START_TRANS[0], 0x00, 0x78 }, k21.requests.get(0));
		manager.endTransactions();
	}

	@Test
	public void beginTransactions_defaultSecondsAndRefusals() throws Exception {
		K21 k21 = connect();
		// Both zero seconds and two hours (7200 s) fall back to the default, 0x0384 = 900 seconds.
		manager.beginTransactions(0, TimeUnit.SECONDS, null);
		manager.endTransactions();
		manager.beginTransactions(2, TimeUnit.HOURS, null);
		byte[] defaultSeconds = { START_TRANS[0], 0x03, (byte) 0x84 };
		// Index 1 holds the END_TRANS written between the two begins.
		assertArrayEquals(defaultSeconds, k21.requests.get(0));
		assertArrayEquals(defaultSeconds, k21.requests.get(2));
		// the K21 is already in a transaction
		ControllerException e = assertThrows(ControllerException.class,
				() -> manager.beginTransactions(1, TimeUnit.MINUTES, null));
		assertEquals(K21Status.HOLD_TRANSACTION, e.getK21Status());
		manager.endTransactions();
		// The queued K21_BUSY answers the next START_TRANS, so begin fails with BUSY instead of
		// starting.
		k21.replies.add(K21_BUSY);
		e = assertThrows(ControllerException.class, () -> manager.beginTransactions(1, TimeUnit.MINUTES, null));
		assertEquals(K21Status.BUSY, e.getK21Status());
		// no reply: it throws on time
		k21.replies.add(new byte[0]);
		FutureTask<Void> begin = new FutureTask<>(() -> {
			manager.beginTransactions(1, TimeUnit.MINUTES, null);
			return null;
		});
		new Thread(begin).start();
		// The ControllerException thrown inside the task comes back as the cause of an
		// ExecutionException.
		ExecutionException failed = assertThrows(ExecutionException.class, () -> begin.get(5, TimeUnit.SECONDS));
		assertEquals(K21Status.CONNECT_FAILED, ((ControllerException) failed.getCause()).getK21Status());
	}

	@Test
	public void transactionTimeout_reachesTheListener() throws Exception {
		connect();
		CountDownLatch timedOut = new CountDownLatch(1);
		manager.beginTransactions(1, TimeUnit.SECONDS, timedOut::countDown);
		assertTrue(timedOut.await(5, TimeUnit.SECONDS));
		// no longer held: a new one begins
		manager.beginTransactions(1, TimeUnit.MINUTES, null);
		manager.endTransactions();
	}

	@Test
	public void endTransactions_onlyWhileHeld() throws Exception {
		K21 k21 = connect();
		// With no transaction held, endTransactions writes nothing, as the request list below
		// shows.
		manager.endTransactions();
		manager.beginTransactions(1, TimeUnit.MINUTES, null);
		manager.endTransactions();
		manager.beginTransactions(1, TimeUnit.MINUTES, null);
		manager.endTransactions();
		// 0x3C is 60 seconds, which is one minute.
		byte[] start = { START_TRANS[0], 0x00, 0x3C };
		assertArrayEquals(new byte[][] { start, END_TRANS, start, END_TRANS }, k21.requests.toArray());
	}

	@Test
	public void sendCmd_returnsTheReplyFrame() throws Exception {
		connect();
		// data "1234": the reply's length, 10, reads differently as BCD and as binary
		byte[] cmd = { 0x02, 0x00, 0x08, (byte) 0xB1, 0x01, 0x2F, 0x7B, 0x31, 0x32, 0x33, 0x34, 0x03, (byte) 0xEB };
		K21DeviceResponse response = manager.sendCmd(new K21DeviceCommand(cmd), null);
		assertEquals(SUCCESS, response.getInvokeResult());
		assertArrayEquals(new byte[] { 0x02, 0x00, 0x10, (byte) 0xB1, 0x01, 0x2F, 0x7B, 0x30, 0x30, 0x31, 0x32, 0x33,
				0x34, 0x03, (byte) 0xF3 }, response.getResponse());
	}

	@Test
	public void sendCmd_refusesBadArgumentsAndFrames() throws Exception {
		K21 k21 = connect();
		// A null command and a timeout with a null unit are both refused as FAILED.
		assertEquals(FAILED, manager.sendCmd(null, null).getInvokeResult());
		assertEquals(FAILED, manager.sendCmd(LAST_KEY, 1, null, null).getInvokeResult());
		// noStx starts with 0x01 rather than the 0x02 that every other frame here starts with, and
		// noEtx holds no 0x03 at all.
		byte[] noStx = { 0x01, 0x00, 0x01, 0x03, 0x00 };
		byte[] noEtx = { 0x02, 0x00, 0x01, 0x00, 0x00 };
		assertEquals(PACKAGE_ERROR, manager.sendCmd(new K21DeviceCommand(noStx), null).getInvokeResult());
		assertEquals(PACKAGE_ERROR, manager.sendCmd(new K21DeviceCommand(noEtx), null).getInvokeResult());
		// Every bad argument and frame is rejected before anything is written.
		assertTrue(k21.requests.isEmpty());
	}

	@Test
	public void sendCmd_busyContinueShortAndHeldReplies() throws Exception {
		K21 k21 = connect();
		// busy: the frame is written again
		k21.replies.add(K21_BUSY);
		assertArrayEquals(REPLY, manager.sendCmd(LAST_KEY, null).getResponse());
		// The first write got K21_BUSY, and the second got the normal reply.
		assertEquals(2, k21.requests.size());
		// a CONTINUE packet reaches the listener first
		k21.replies.add(PACKET);
		List<K21DeviceResponse> packets = new CopyOnWriteArrayList<>();
		// The listener gets the CONTINUE packet, and REPLY is pushed only 50 ms later from another
		// thread. So sendCmd must keep waiting past a CONTINUE rather than return it.
		K21DeviceResponse response = manager.sendCmd(LAST_KEY, packet -> {
			packets.add(packet);
			new Thread(() -> {
				sleep(50);
				k21.send(REPLY);
			}).start();
		});
		assertEquals(1, packets.size());
		assertEquals(CONTINUE, packets.get(0).getInvokeResult());
		assertArrayEquals(PACKET, packets.get(0).getResponse());
		assertArrayEquals(REPLY, response.getResponse());
		// a reply whose length leaves no room for a response code
		k21.replies.add(CMD_GET_LASTKEY);
		assertEquals(PACKAGE_ERROR, manager.sendCmd(LAST_KEY, null).getInvokeResult());
		// a frame that stops part-way is dropped, and the reader goes on
		k21.send(Arrays.copyOf(REPLY, 4));
		// Gives the reader time to take and drop the four stray bytes before the next command is
		// written.
		Thread.sleep(100);
		assertArrayEquals(REPLY, manager.sendCmd(LAST_KEY, null).getResponse());
		// accepted, and the reply held: FAILED on time, then a cancel
		k21.replies.add(K21_NORMAL);
		long start = System.currentTimeMillis();
		// The reply never comes, so the 300 ms limit ends the wait. The upper bound shows that
		// this limit, not some longer wait, returned FAILED.
		assertEquals(FAILED, manager.sendCmd(LAST_KEY, 300, TimeUnit.MILLISECONDS, null).getInvokeResult());
		long took = System.currentTimeMillis() - start;
		assertTrue("took " + took, took >= 300 && took < 2000);
		// After the timeout the manager writes CMD_CANCEL to the K21.
		assertTrue(k21.got(CMD_CANCEL));
	}

	@Test
	public void cancelCmd_endsARunningCommand() throws Exception {
		K21 k21 = connect();
		k21.replies.add(K21_NORMAL); // accepted, and the reply held
		FutureTask<K21DeviceResponse> command = new FutureTask<>(() -> manager.sendCmd(LAST_KEY, null));
		new Thread(command).start();
		// Gives the other thread time to write the command and have it accepted before the status
		// is checked.
		Thread.sleep(200);
		// While a command waits, the status reads CMD_INVOKE and begin is refused with that
		// status.
		assertEquals(K21Status.CMD_INVOKE, manager.getK21Status());
		ControllerException e = assertThrows(ControllerException.class,
				() -> manager.beginTransactions(1, TimeUnit.MINUTES, null));
		assertEquals(K21Status.CMD_INVOKE, e.getK21Status());
		// cancelCmd on this thread ends the waiting sendCmd on the other, which then returns
		// USER_CANCEL.
		manager.cancelCmd();
		assertEquals(USER_CANCEL, command.get().getInvokeResult());
	}

	@Test
	public void clearBuffer_dropsWhatTheK21Sent() throws Exception {
		K21 k21 = connect();
		k21.replies.add(START_TRANS_SUCCESS); // a K21 with no timer of its own
		CountDownLatch cleared = new CountDownLatch(1);
		// The buffer is cleared from inside the timeout callback itself.
		manager.beginTransactions(1, TimeUnit.MINUTES, () -> {
			manager.clearBuffer();
			cleared.countDown();
		});
		// Both bytes arrive in one write, so the K21_ABNORMAL byte is already buffered when the
		// listener runs.
		k21.send(new byte[] { TRANS_TIMEOUT_FAIL[0], K21_ABNORMAL[0] });
		assertTrue(cleared.await(5, TimeUnit.SECONDS));
		// Gives the reader time to misread any leftover byte before the check.
		Thread.sleep(100);
		// K21_ABNORMAL was dropped, not read as a status
		assertTrue(manager.isConnected());
	}

	@Test
	public void close_thenConnectAgain() throws Exception {
		K21 k21 = connect();
		manager.close();
		Thread.sleep(100); // the stopped reader ends
		assertFalse(manager.isConnected());
		// A closed manager reports DIS_CONNECTED, and connect on the same singleton then works
		// again.
		assertEquals(K21Status.DIS_CONNECTED, manager.getK21Status());
		manager.connect();
		assertEquals(K21Status.PREPARED, manager.getK21Status());
		// the link breaks: the failure is reported, and close() still takes the link down
		k21.socket.getInputStream().close();
		Thread.sleep(100);
		assertFalse(manager.isConnected());
		assertEquals(K21Status.CONNECT_FAILED, manager.getK21Status());
		// close after a broken link still moves the status to DIS_CONNECTED.
		manager.close();
		assertEquals(K21Status.DIS_CONNECTED, manager.getK21Status());
	}

	@Test
	public void notConnected_refusesTransactionsAndCommands() throws Exception {
		K21 k21 = connect();
		manager.close();
		ControllerException e = assertThrows(ControllerException.class,
				() -> manager.beginTransactions(1, TimeUnit.MINUTES, null));
		assertEquals(K21Status.DIS_CONNECTED, e.getK21Status());
		// A command on a closed manager returns FAILED instead of throwing, and nothing reaches
		// the K21.
		assertEquals(FAILED, manager.sendCmd(LAST_KEY, null).getInvokeResult());
		assertFalse(k21.got(CMD_GET_LASTKEY));
	}

	/**
	 * Wraps Thread.sleep for use in a Runnable lambda, which cannot throw the checked
	 * InterruptedException.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
