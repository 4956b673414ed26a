/*
 * Talks to the K21 through an Android LocalSocket obtained from the NlManager system service
 * registered as "k21_service". connect must run first and succeed, because it fills the socket and
 * stream fields that write, read and clearBuffer depend on. Those methods throw IOException while
 * the fields are null, including after close. Reads poll the input stream's available count every
 * millisecond instead of blocking, so a timeout can be enforced.
 */
package com.newland.k21controller;

import android.content.Context;
import android.net.LocalSocket;
import android.newland.NlManager;
import android.os.SystemClock;
import android.util.Log;

import com.newland.k21controller.util.Dump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class K21ControllerLocalSocket implements K21Controller {
	private static final String TAG = K21ControllerLocalSocket.class
			.getSimpleName();

	/**
	 * 设备默认超时时间 10秒
	 */
	private static final int DEFAULT_TIME_OUT = 10;
	private NlManager mNlManager = null;
	private LocalSocket mLocalSocket = null;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;

	public K21ControllerLocalSocket() {
	}

	@Override
	public int connect(Context context) throws IOException {
		mNlManager = (NlManager) context.getSystemService("k21_service");
		
		// A non-zero status is returned without connecting, leaving the streams null so later I/O
		// calls throw IOException.
		int k21Status = mNlManager.getK21Status();
		if(k21Status != K21ControllerCmd.DEVICE_NORMAL){
			return k21Status;
		}
		
		mLocalSocket = mNlManager.connect(context);
		
		if(mLocalSocket == null){
			throw new IOException("Device connect exception");
		}
		
		mInputStream = mLocalSocket.getInputStream();
		mOutputStream = mLocalSocket.getOutputStream();
		return k21Status;
	}

	@Override
	public void close() {
		try {
			if(mInputStream != null)
				mInputStream.close();
			if(mOutputStream != null)
				mOutputStream.close();
			if(mLocalSocket != null)
				mLocalSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			// Fields are cleared even when a close throws, so the object ends up disconnected.
			mInputStream = null;
			mOutputStream = null;
			mLocalSocket = null;
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		if(mOutputStream == null){
			throw new IOException("No socket is connected!");
		}
		mOutputStream.write(buffer);
	}

	@Override
	public int read(byte[] buffer) throws IOException, TimeoutException {
		return read(buffer, DEFAULT_TIME_OUT, TimeUnit.SECONDS);
	}

	@Override
	public int read(byte[] buffer, long timeout, TimeUnit timeUnit)
			throws IOException, TimeoutException {
		if(mInputStream == null){
			throw new IOException("No socket is connected!");
		}
		int timeOut = (int)timeUnit.toMillis(timeout);
		
		// wait until the whole buffer can be filled or the timeout expires
		long timeStamp = System.currentTimeMillis();
		// Waits for the whole buffer, so a reply shorter than buffer.length ends in
		// TimeoutException. With the default timeout, a 4-byte buffer with only 3 bytes available
		// throws after just over 10000 ms.
		while( mInputStream.available() < buffer.length){
			if(System.currentTimeMillis() - timeStamp > timeOut){
				throw new TimeoutException("Read buffer timeout！");
			}
			SystemClock.sleep(1);
		}
		return mInputStream.read(buffer);
	}

	@Override
	public void clearBuffer() throws IOException {
		if(mInputStream == null){
			throw new IOException("No socket is connected!");
		}
		
		final int BUF_SIZE = 512;
		
		byte[] buffer = new byte[BUF_SIZE];
		
		// drain until no data has arrived for 10 consecutive polls
		int loopTimes = 10;
		
		int availableLen = -1;
		while(loopTimes > 0){
			availableLen = mInputStream.available();
			if(availableLen > 0){
				// Reads at most 512 bytes per pass; 700 available bytes are drained as 512 then
				// 188.
				mInputStream.read(buffer, 0, availableLen > buffer.length ? buffer.length : availableLen);
				
				loopTimes = 10;
				// The dump covers all 512 bytes of the array, including any left over from an
				// earlier pass.
				Log.d(TAG,"{clearBuffer}" + Dump.getHexDump(buffer));
			}else{
				SystemClock.sleep(1);
				loopTimes -= 1;
			}
		}
	}
}
