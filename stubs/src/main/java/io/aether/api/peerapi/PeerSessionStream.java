// Stand-in for the outside API library: a session stream between two peers (never opened here).
package io.aether.api.peerapi;

public interface PeerSessionStream {
}
