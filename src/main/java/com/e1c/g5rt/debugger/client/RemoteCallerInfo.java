/*
 * Immutable pair of a remote caller's id and debug state, created by ProtoAdapter from a protocol
 * message.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.IRemoteCallerInfo;

/**
 * Contains the information on the caller of the remote debugger.
 */
final class RemoteCallerInfo implements IRemoteCallerInfo {

	private final String id;
	private final String debugState;

	RemoteCallerInfo(String id, String debugState) {
		this.id = id;
		this.debugState = debugState;
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public String debugState() {
		return debugState;
	}

	@Override
	public String toString() {
		// Both values are quoted, so an empty id still shows as '' in logs.
		return "RemoteCallerInfo{" + "id='" + id + '\'' + ", debugState='" + debugState + '\'' + '}';
	}
}
