/*
 * Outcome values reported for a K21 command, carried in K21DeviceResponse.
 */
package com.newland.k21controller;

public enum CommandInvokeResult {
	SUCCESS, FAILED, USER_CANCEL, CONTINUE, PACKAGE_ERROR, TIMEOUT
}
