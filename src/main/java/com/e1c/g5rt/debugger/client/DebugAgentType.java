/*
 * Maps the protocol's agent types to the client's two agent kinds. Each kind carries a supplier
 * for its localized display name, which is fetched anew on every getLocalizedName call.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.debugger.protocol.Protocol;

import java.util.function.Supplier;

public enum DebugAgentType {
    WEBCLIENT(IMessageList.Messages::web_client_debug_target_name),
    SERVER(IMessageList.Messages::server_debug_target_name);

    private final Supplier<String> localizedName;

    public static DebugAgentType fromProtocolMessage(Protocol.DebugAgentType attachedType) {
        if (attachedType == Protocol.DebugAgentType.WebClient) {
            return WEBCLIENT;
        }
        if (attachedType == Protocol.DebugAgentType.Server) {
            return SERVER;
        }
        // Any protocol type other than WebClient or Server is rejected, including null.
        throw new IllegalArgumentException();
    }

    DebugAgentType(Supplier<String> localizedNameSupplier) {
        this.localizedName = localizedNameSupplier;
    }

    public String getLocalizedName() {
        return localizedName.get();
    }
}
