/*
 * A checked exception that carries an optional short message beside the full message, and toString
 * shows the short one when it is set.
 */
package com.selsatec.epc.common.util;

import util.StringUtils;

public class EException extends Exception {
	private String shortMessage;

	public EException(String message) {
		this(null, message);
	}

	public EException(String shortMessage, String message) {
		super(message);
		this.shortMessage = shortMessage;
	}

	public EException(String shortMessage, String message, Throwable cause) {
		super(message, cause);
		this.shortMessage = shortMessage;
	}

	public String getShortMessage() {
		return shortMessage;
	}

	public void setShortMessage(String shortMessage) {
		this.shortMessage = shortMessage;
	}

	@Override
	public String toString() {
		// A null or empty shortMessage falls back to Exception's usual class-name-plus-message
		// form.
		return StringUtils.isEmpty(shortMessage) ? super.toString() : shortMessage;
	}
}
