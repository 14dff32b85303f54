package io.aether.cloud.client;

import io.aether.api.clienttypes.PeerIdentityCredentials;

import java.util.UUID;

/**
 * A cloud client; its {@link ConnectionPeer} finds other clients on the local network and
 * verifies their key chains.
 */
public final class AetherCloudClient implements AutoCloseable {

    private final UUID uid;
    private final ClientState clientState;
    private final ConnectionPeer connectionPeer;

    public AetherCloudClient(UUID uid, ClientState clientState, PeerIdentityCredentials... creds) {
        this.uid = uid;
        this.clientState = clientState;
        this.connectionPeer = new ConnectionPeer(this, creds);
    }

    /** Binds the LAN listener and announces this client; throws when no port of the range is free. */
    public void start() {
        connectionPeer.start();
    }

    public UUID getUid() {
        return uid;
    }

    ClientState getClientState() {
        return clientState;
    }

    /** Asks the local network for the peer {@code peerUid}; its answer gets its key chain verified. */
    public void probePeer(UUID peerUid) {
        connectionPeer.probeFor(peerUid);
    }

    @Override
    public void close() {
        connectionPeer.close();
    }
}
