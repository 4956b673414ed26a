/*
 * Single-method callback handed a K21DeviceResponse with result, state, reply bytes and error.
 */
package com.newland.k21controller;

/**
 * 向K21发送可取消命令时通知命令发送结果监听器
 */
public interface K21CmdInvokeNotifyListener {

	void notify(K21DeviceResponse deviceResponse);
}
