package com.newland.k21controller;

/**
 * K21状态枚举
 */
public enum K21Status {

	/**
	 * 未连接
	 */
	DIS_CONNECTED,
	/**
	 * 检测到了安全攻击
	 */
	SECURITY_ATTACK,
	/**
	 * 连接失败
	 */
	CONNECT_FAILED,
	/**
	 * 已经就绪
	 */
	PREPARED,

	/**
	 * 被占用 BUSY
	 */
	BUSY,
	/**
	 * 交易状态中
	 */
	BUSY_IN_TRANSACTION,
	
	/**
	 * 持有交易（交易之后没有关锁）
	 */
	HOLD_TRANSACTION,

	CMD_INVOKE
}
