/*
 * Static converters from generated Protocol messages to the client's contract types. The call
 * stack converter reuses the QName and Variable converters for each frame's module name and
 * variables. Remote caller messages become RemoteCallerInfo values.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.IRemoteCallerInfo;
import com.e1c.g5rt.core.debug.StackObjectInfo;
import com.e1c.g5rt.core.lang.QNameInfo;
import com.e1c.g5rt.debugger.protocol.Protocol;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Protobuf adapter.
 */
public final class ProtoAdapter {

	/**
	 * Id given to the first frame of a converted call stack; later frames count up from it in list
	 * order.
	 */
	public static final int START_FRAME_ID = 0;

	public static QNameInfo fromProtoToContract(Protocol.QName qName) {
		return new QNameInfo(qName.getNamespace(), qName.getName());
	}

	public static List<StackFrameInfo> fromProtoToContract(Protocol.CallStack stack) {
		// A lambda cannot change a local int, so the counter is an AtomicInteger. On this
		// sequential stream, ids follow frame order: three frames get 0, 1 and 2.
		AtomicInteger i = new AtomicInteger(START_FRAME_ID);
		return stack.getFrameList().stream().map(f ->
				new StackFrameInfo(i.getAndIncrement(),
					f.getDebugModuleId(),
					fromProtoToContract(f.getModuleName()),
					f.getChecksum().toByteArray(),
					f.getMethod(),
					f.getLineNumber(),
					f.getVariableList().stream().map(ProtoAdapter::fromProtoToContract).collect(Collectors.toList())
				)
		).collect(Collectors.toList());
	}

	/**
	 * Fields are copied one to one, and protobuf getters return defaults for unset fields rather
	 * than null.
	 */
	public static StackObjectInfo fromProtoToContract(Protocol.Variable variable) {
		return new StackObjectInfo(variable.getName(),
				variable.getEvaluationIndex(),
				variable.getType(),
				variable.getValue(),
				variable.getVariableReference(),
				variable.getNumberOfIndexedElements(),
				variable.getNumberOfNamedFields());
	}

	public static IRemoteCallerInfo fromProtoToContract(Protocol.RemoteCallerInfo remoteCaller) {
		return new RemoteCallerInfo(remoteCaller.getId(), remoteCaller.getDebugState());
	}

	/**
	 * Holds only static methods, so no instances are created.
	 */
	private ProtoAdapter() {
	}
}
