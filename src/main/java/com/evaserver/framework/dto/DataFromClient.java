/*
 * A request envelope built by chaining: n() creates one and each setter returns it, as in
 * n().setProcessorId(1).setActionId(2).setNewData(x). processorId, jobDispatchId and actionId stay
 * 0 when not set, and newData stays null.
 */
package com.evaserver.framework.dto;

import java.io.Serializable;

public class DataFromClient implements Serializable {
	private int processorId;
	private int jobDispatchId;
	private int actionId;
	private Object newData;

	public static DataFromClient n() {
		return new DataFromClient();
	}

	public DataFromClient setProcessorId(int processorId) {
		this.processorId = processorId;
		return this;
	}

	public DataFromClient setJobDispatchId(int jobDispatchId) {
		this.jobDispatchId = jobDispatchId;
		return this;
	}

	public DataFromClient setActionId(int actionId) {
		this.actionId = actionId;
		return this;
	}

	public Object getNewData() {
		return newData;
	}

	public DataFromClient setNewData(Object newData) {
		this.newData = newData;
		return this;
	}
}
