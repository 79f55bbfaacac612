package com.e1c.g5rt.debugger.client;

/**
 * Format of messages transferred between debugger client and debugger server.
 */
public enum MessageFormat {

	/**
	 * ProtoBufs represents compact and effective way to transfer data between client and server.
	 * Please, note, that this format requires a client to have a scheme for parsing such messages.
	 */
	PROTOBUF,

	/**
	 * JSON messages represents converted ProtoBuf, that human readable.
	 */
	JSON
}
