// Stand-in for the outside API library: base of a handler for the calls another client makes on us.
package io.aether.api.peerapi;

public abstract class PeerRootApiLocal<RT> implements PeerRootApi {
    /** The remote the handler may answer through. */
    protected final RT remoteApi;

    protected PeerRootApiLocal(RT remoteApi) {
        this.remoteApi = remoteApi;
    }
}
