// Stand-in for the outside API library: a PeerRootApi whose calls go to another client.
package io.aether.api.peerapi;

public interface PeerRootApiRemote extends PeerRootApi {
}
