/*
 * Wraps one frame for sendCmd, keeping the caller's array itself, not a copy.
 */
package com.newland.k21controller;

/**
 * 发送给K21的报文命令：STX、长度、命令、分隔符、序号、数据、ETX、LRC
 */
public class K21DeviceCommand {

	private byte[] command;

	public K21DeviceCommand(byte[] command) {
		this.command = command;
	}

	public byte[] getCommand() {
		return command;
	}
}
