// Stand-in for the outside API library: the calls clients make on each other over the LAN.
package io.aether.api.peerapi;

import io.aether.api.common.SignedKey;
import io.aether.net.fastMeta.FastMetaApi;

public interface PeerRootApi {
    FastMetaApi<PeerRootApi, PeerRootApiRemote> META = new PeerRootApiMeta();

    void hello(short uidHash, SignedKey[] serverKeys, SignedKey[] peerSigns, SignedKey[] peerKeys,
               short[] requestUidHash);

    void enter(PeerSessionStream stream);

    void nonce(int data);
}
