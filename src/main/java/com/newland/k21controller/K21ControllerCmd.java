/*
 * Holds the byte codes exchanged with the K21: single-byte arrays for commands and replies, and
 * two ready-made packets that start with MPOS_STX. It also keeps the offsets of a packet's length
 * and command fields, an XOR checksum over those fields, and the integer device-status codes.
 * Every member is static, so the class is used without an instance.
 */
package com.newland.k21controller;

public class K21ControllerCmd {
	/**
	 * 开始开锁
	 */
	public static final byte[] START_TRANS = new byte[] { (byte) 0xA0 };
	/**
	 * 可以关闭
	 */
	public static final byte[] END_TRANS = new byte[] { (byte) 0xA1 };
	/**
	 * 取消读卡 Cancel read card
	 */
	public static final byte[] CMD_CANCEL = new byte[] { (byte) 0xA2 };
	/**
	 * 确认 START_TRANS:在处于BUSY状态下，如果K21 锁舌未曾回收，应答START_TRANS_SUCCESS，
	 * 如果K21 锁舌已经回收，则应答为START_TRANS_ALREADY
	 */
	public static final byte[] START_TRANS_SUCCESS = new byte[] { (byte) 0xA4 };
	/**
	 * END_TRANS: 在处于BUSY状态下，如果K21 锁舌未曾回收，应答为END_TRANS_SUCCESS，否则应答为
	 * END_TRANS_ALREADY
	 */
	public static final byte[] END_TRANS_SUCCESS = new byte[] { (byte) 0xA5 };
	/**
	 * Confirm whether to cancel the response.
	 */
	public static final byte[] CMD_CANCEL_SUCCESS = new byte[] { (byte) 0xAA };
	/**
	 * POS应答命令，代表K21 BUSY状态
	 */
	public static final byte[] K21_BUSY = new byte[] { (byte) 0xFF };
	/**
	 * 命令执行无误。
	 */
	public static final byte[] CMD_READ_SUCCESS = new byte[] { (byte) 0xA6 };
	/**
	 * 关闭套接字
	 */
	public static final byte[] CMD_APP_SOCKET_CLOSE = new byte[] { (byte) 0xFE };
	/**
	 * 读取 pos 密钥
	 */
	public static final byte[] CMD_READ_POS_KEY = new byte[] { (byte) 0xAB };
	/**
	 * 强制休眠命令，密码键盘收到命令后立即进入休眠状态
	 */
	public static final byte[] CMD_POS_SLEEP = new byte[] { (byte) 0xAC };
	/**
	 * 唤醒命令，密码键盘唤醒
	 */
	public static final byte[] CMD_POS_WAKEUP = new byte[] { (byte) 0xAD };
	public static final byte[] CMD_INQUIRE = new byte[] { (byte) 0xA7 };
	/**
	 * K21 应答命令，表明K21 当前状态正常
	 */
	public static final byte[] K21_NORMAL = new byte[] { (byte) 0xA8 };
	/**
	 * K21 应答命令，表明K21 当前状态异常
	 */
	public static final byte[] K21_ABNORMAL = new byte[] { (byte) 0xA9 };
	public static final byte[] K21_SAFE_TIGGER = new byte[] { (byte) 0xB0 };
	public static final byte[] CMD_CANCEL_BUF = new byte[] { 0x02, 0x00, 0x04,
			0x1D, 0x08, 0x2F, 0x01, 0x03, 0x3C };

	/**
	 * 获取K21最新一包数据
	 */
	public static final byte[] CMD_GET_LASTKEY = new byte[] { 0x02, 0x00, 0x04,
			(byte) 0xB1, 0x01, 0x2F, 0x7B, 0x03, (byte) 0xE3 };

	/**
	 * K21 在交易状态中
	 */
	public static final byte[] K21_TRANS_BUSY = new byte[] { (byte) 0xF1 };

	/**
	 * POS应答命令，表明K21 START_TRANS 已经执行
	 */
	public static final byte[] START_TRANS_ALREADY = new byte[] { (byte) 0xF2 };

	/**
	 * POS应答命令，表明K21 END_TRANS 已经执行
	 */
	public static final byte[] END_TRANS_ALREADY = new byte[] { (byte) 0xF3 };

	/**
	 * 交易超时失败
	 */
	public static final byte[] TRANS_TIMEOUT_FAIL = new byte[] { (byte) 0xF4 };

	/**
	 * K21 接收到的命令与预期不符
	 */
	public static final byte[] CMD_DATA_ERR = new byte[] { (byte) 0xF5 };

	/**
	 * Start byte of a packet; both ready-made packets above begin with it.
	 */
	public static byte MPOS_STX = (byte) 0x02;

	/**
	 * Index where the two length bytes begin; _LRC folds in the bytes at 1 and 2.
	 */
	public static int MPOS_LEN_OFFSET = 1;

	/**
	 * Index of the command byte, directly after the two length bytes.
	 */
	public static int MPOS_CMD_OFFSET = 3;

	public static final String FLAG_MPOS = "MPOS";

	public static final String FLAG_CMD_CANCEL = "CANCEL";

	public static final String FLAG_NDK = "NDK";

	public static final String NDK_SLEEP = "S";

	public static final String NDK_WAKEUP = "W";

	/**
	 * XORs the two length bytes and the one command byte. Since len is 0, the second loop runs
	 * once, so the result is pindata[1] ^ pindata[2] ^ pindata[3]. The array needs at least four
	 * bytes, or an ArrayIndexOutOfBoundsException is thrown. Example: {0x02, 0x00, 0x01, 0x05}
	 * gives 0x00 ^ 0x01 ^ 0x05 = 0x04.
	 */
	public static byte _LRC(byte[] pindata) {
		int len = 0;
		int i = 0;

		byte Edc = 0;

		for (i = 0; i < 2; i++) {
			Edc ^= pindata[MPOS_LEN_OFFSET + i];
		}

		for (i = 0; i < len + 1; i++) {
			Edc ^= pindata[MPOS_CMD_OFFSET + i];
		}

		return (Edc);
	}

	/**
	 * Integer status codes. K21ControllerLocalSocket.connect compares the NlManager status with
	 * DEVICE_NORMAL and returns any other value, such as these negatives, without opening the
	 * socket.
	 */
	public static final int SECURITY_ATTACK = -2;
	public static final int DEVICE_ABNORMALITY = -1;

	public static final int DEVICE_NORMAL = 0;
}
