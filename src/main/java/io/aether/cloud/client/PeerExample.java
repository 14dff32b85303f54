package io.aether.cloud.client;

import io.aether.api.CryptoUtils;
import io.aether.api.clienttypes.PeerIdentityCredentials;
import io.aether.api.common.KeySignPublic;
import io.aether.api.common.ServerDescriptor;
import io.aether.api.common.Sign;
import io.aether.api.common.SignedKey;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.dataio.DataInOut;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;
import java.util.UUID;

/**
 * Example: plays the cloud's part with the JDK's Ed25519 (a root key and a server key it signs),
 * then starts two clients that find each other on the local network and verify each other's chain.
 */
public final class PeerExample {

    private static final String CRYPTO_LIB = "JDK";

    private final KeyPair root = newKeyPair();
    private final KeyPair server = newKeyPair();
    /** The server key, signed by the root. */
    final SignedKey serverKey;

    PeerExample() throws GeneralSecurityException {
        KeySignPublic key = publicKey(server);
        serverKey = new SignedKey(key, new Sign(sign(root.getPrivate(), key.getData())));
    }

    public static void main(String[] args) throws Exception {
        PeerExample cloud = new PeerExample();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        try (AetherCloudClient clientA = cloud.client(a, cloud.credentials(a));
             AetherCloudClient clientB = cloud.client(b, cloud.credentials(b))) {
            clientA.start();
            clientB.start();
            clientA.probePeer(b);
            clientB.probePeer(a);
            Thread.sleep(1000);
        }
    }

    /** A fresh peer-sign key, attested by the server for {@code uid}. */
    PeerIdentityCredentials credentials(UUID uid) throws GeneralSecurityException {
        KeySignPublic peerSign = publicKey(newKeyPair());
        DataInOut payload = new DataInOut();
        FastMeta.META_UUID.serialize(MetaContext.STUB, uid, payload);
        KeySignPublic.META.serialize(MetaContext.STUB, peerSign, payload);
        return new PeerIdentityCredentials(peerSign, new Sign(sign(server.getPrivate(), payload.toArray())));
    }

    /** A client that trusts this cloud's root and knows its server. */
    AetherCloudClient client(UUID uid, PeerIdentityCredentials creds) {
        ClientState state = new ClientState(
                List.of(CryptoUtils.of(publicKey(root)).asSignPublic().toSignChecker()),
                List.of(new ClientState.ServerInfo(1, new ServerDescriptor(serverKey))));
        return new AetherCloudClient(uid, state, creds);
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    private static KeySignPublic publicKey(KeyPair pair) {
        return new KeySignPublic(CRYPTO_LIB, pair.getPublic().getEncoded());
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }
}
