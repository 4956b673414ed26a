/*
 * Mutable holder that K21CmdInvokeNotifyListener.notify receives: the command outcome, the K21
 * state, the raw reply bytes and any error. These are set through the full constructor or the
 * setters.
 */
package com.newland.k21controller;

public class K21DeviceResponse {
	
	private CommandInvokeResult invokeResult;
	
	private K21Status state;

	/**
	 * Stored and returned as the same array reference, so changes made by either side are shared.
	 */
	private byte[] response;

	private Throwable throwable;
	
	public K21DeviceResponse(K21Status state, CommandInvokeResult invokeResult, byte[] response, Throwable throwable){
		this.invokeResult=invokeResult;
		this.state=state;
		this.response=response;
		this.throwable=throwable;
	}
	
	/**
	 * Leaves every field null until the setters run.
	 */
	public K21DeviceResponse(){
	}

	public K21Status getState() {
		return state;
	}

	public void setState(K21Status state) {
		this.state = state;
	}

	public byte[] getResponse() {
		return response;
	}

	public void setResponse(byte[] response) {
		this.response = response;
	}

	public CommandInvokeResult getInvokeResult() {
		return invokeResult;
	}

	public void setInvokeResult(CommandInvokeResult invokeResult) {
		this.invokeResult = invokeResult;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
	
	
	
}
