/*
 * Wraps a server reply: a success flag and an untyped return value. A new instance is a failure
 * with a null value until both setters are called.
 */
package com.evaserver.framework.dto;

import java.io.Serializable;

public class DataFromServer implements Serializable {
	private boolean success = false;
	private Object returnValue = null;

	/**
	 * Returns a fresh instance, which is already failed with no value.
	 */
	public static DataFromServer createDefaultFailed() {
		return new DataFromServer();
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}
}
