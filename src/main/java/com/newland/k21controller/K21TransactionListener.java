package com.newland.k21controller;

/**
 * 监听交易过程中的交易相关事件
 */

public interface K21TransactionListener {

	/**
	 * K21交易过程超时
	 */
	public void timeout();

}
