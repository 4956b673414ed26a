package com.newland.k21controller;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A connect that returns 0 must come before read, write or clearBuffer can be used.
 */
public interface K21Controller {
	/**
	 * 连接安全模块
	 * @param context
	 * @return 
	 *             K21 状态，0 表示正常
	 * @throws IOException
	 */
	public int connect(Context context) throws IOException;

	/**
	 * 断开与安全模块的连接
	 */
	public void close();

	/**
	 * 向K21 写入数据
	 * 
	 * @param buffer
	 * @throws IOException
	 */
	public void write(byte[] buffer) throws IOException;

	/**
	 * 从K21 中读取数据，如果10秒超时将会抛出超时异常
	 * 
	 * @param buffer
	 * @return
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public int read(byte[] buffer) throws IOException, TimeoutException;

	/**
	 * 从 K21 中读取数据，如果指定时长超时将会抛出超时异常
	 * @param buffer
	 * @param timeout
	 * @param timeUnit
	 * @return
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public int read(byte[] buffer, long timeout, TimeUnit timeUnit)
			throws IOException, TimeoutException;

	/**
	 * 清理 K21 数据缓冲区
	 */
	public void clearBuffer() throws IOException;
}
