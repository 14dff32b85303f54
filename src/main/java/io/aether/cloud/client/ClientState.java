package io.aether.cloud.client;

import io.aether.api.common.ServerDescriptor;
import io.aether.crypto.SignChecker;

import java.util.List;

/**
 * What an {@link AetherCloudClient} knows of its cloud: the root signers it trusts and the
 * servers it knows.
 */
public final class ClientState {

    private final List<SignChecker> rootSigners;
    private final List<ServerInfo> servers;

    public ClientState(List<SignChecker> rootSigners, List<ServerInfo> servers) {
        this.rootSigners = rootSigners;
        this.servers = servers;
    }

    Iterable<SignChecker> getRootSigners() {
        return rootSigners;
    }

    Iterable<ServerInfo> getServerInfoAll() {
        return servers;
    }

    /** A known server and its descriptor. */
    public static final class ServerInfo {
        private final int serverId;
        private final ServerDescriptor descriptor;

        public ServerInfo(int serverId, ServerDescriptor descriptor) {
            this.serverId = serverId;
            this.descriptor = descriptor;
        }

        int getServerId() {
            return serverId;
        }

        ServerDescriptor getDescriptor() {
            return descriptor;
        }
    }
}
