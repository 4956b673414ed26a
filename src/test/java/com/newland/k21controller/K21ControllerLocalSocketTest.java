package com.newland.k21controller;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.net.LocalSocket;
import android.newland.NlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class K21ControllerLocalSocketTest {

	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void link_writesReadsAndClears() throws Exception {
		Shadows.shadowOf(context).setSystemService("k21_service", new NlManager(K21ControllerCmd.DEVICE_NORMAL));
		K21Controller link = new K21ControllerLocalSocket();
		assertEquals(K21ControllerCmd.DEVICE_NORMAL, link.connect(context));
		link.write(K21ControllerCmd.CMD_INQUIRE);
		byte[] reply = new byte[1];
		assertEquals(1, link.read(reply));
		assertArrayEquals(K21ControllerCmd.K21_NORMAL, reply);
		link.write(K21ControllerCmd.CMD_GET_LASTKEY);
		link.clearBuffer();
		// nothing left to fill the buffer
		assertThrows(TimeoutException.class, () -> link.read(reply, 50, TimeUnit.MILLISECONDS));
		link.close();
		// Once closed, even clearBuffer fails with IOException.
		assertThrows(IOException.class, link::clearBuffer);
	}

	@Test
	public void link_refusesIOUntilOpened() throws Exception {
		Shadows.shadowOf(context).setSystemService("k21_service", new NlManager(K21ControllerCmd.DEVICE_ABNORMALITY) {
			@Override
			public LocalSocket connect(Context context) {
				throw new AssertionError("opened");
			}
		});
		K21Controller link = new K21ControllerLocalSocket();
		assertEquals(K21ControllerCmd.DEVICE_ABNORMALITY, link.connect(context));
		assertThrows(IOException.class, () -> link.write(K21ControllerCmd.CMD_INQUIRE));
		assertThrows(IOException.class, () -> link.read(new byte[1]));
	}

	@Test
	public void lrc_xorsOffsetsOneToThree() {
		assertEquals(0x19, K21ControllerCmd._LRC(K21ControllerCmd.CMD_CANCEL_BUF));
	}
}
