package io.aether.cloud.client;

import io.aether.api.CryptoUtils;
import io.aether.api.clienttypes.PeerIdentityCredentials;
import io.aether.api.common.KeySignPublic;
import io.aether.api.common.ServerDescriptor;
import io.aether.api.common.SignedKey;
import io.aether.api.peerapi.PeerRootApi;
import io.aether.api.peerapi.PeerRootApiLocal;
import io.aether.api.peerapi.PeerRootApiRemote;
import io.aether.api.peerapi.PeerSessionStream;
import io.aether.crypto.SignChecker;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.HexUtils;
import io.aether.utils.dataio.DataInOut;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Peer-facing endpoint of an {@link AetherCloudClient} — both server and client
 * in one instance.
 */
final class ConnectionPeer implements AutoCloseable {

    /** Local LAN broadcast address. */
    private static final String BROADCAST_ADDRESS = System.getProperty("peer.broadcast.address", "255.255.255.255");

    /** Port range used by the ConnectionPeer: first free port is taken. */
    private static final int BROADCAST_PORT_BASE = 57321;
    private static final int BROADCAST_PORT_COUNT = 10;

    private final AetherCloudClient client;
    private final PeerIdentityCredentials[] creds;
    private final AtomicBoolean closed = new AtomicBoolean();

    /** Server: listens on the first free port in the range. */
    private FastMetaServer<PeerRootApi> server;
    private int listenPort = -1;

    /**
     * Client: one broadcast sender per port in
     * [{@value #BROADCAST_PORT_BASE}..{@value #BROADCAST_PORT_BASE}+{@value #BROADCAST_PORT_COUNT}).
     * Each covers one possible listener port, so we hit it regardless of
     * which port the peer's server is actually on.
     */
    private final List<FastMetaBroadcast<PeerRootApi>> broadcasts =
            new ArrayList<>();

    /** Random per-instance token used by the startup nonce-echo handshake. */
    private volatile int myNonce = 0;

    /** Connected peers, keyed by their UUID. */
    private final Map<UUID, PeerRootApiRemote> remotes = new ConcurrentHashMap<>();

    /**
     * "ip:port" endpoints that delivered our current {@link #myNonce}. Filled
     * from the nonce handler and consulted by the hello handler to drop
     * self-loop broadcasts.
     */
    private final Set<String> selfEndpoints = ConcurrentHashMap.newKeySet();

    /** Short uid hashes of peers we are looking for, mapped to their full UUID. */
    private final Map<Short, UUID> wantedHashes = new ConcurrentHashMap<>();

    ConnectionPeer(AetherCloudClient client, PeerIdentityCredentials[] creds) {
        this.client = client;
        this.creds = creds;
    }

    /**
     * Must run once before probeFor; if no port can be bound this throws before any sender is
     * created, so broadcasts stays empty and later probeFor calls are skipped.
     */
    void start() {
        Log.info("ConnectionPeer: starting",
                "myUid", client.getUid(),
                "portRange", BROADCAST_PORT_BASE + ".." + (BROADCAST_PORT_BASE + BROADCAST_PORT_COUNT - 1));
        FastMetaNet net = FastMetaNet.INSTANCE.get();
        // Server: walk the port range and grab the first free UDP listener.
        FastMetaServer<PeerRootApi> chosen = null;
        int chosenPort = -1;
        // Any RuntimeException from makeServer is taken as a busy port. With base 57321 and count
        // 10, ports 57321..57330 are tried in order.
        for (int i = 0; i < BROADCAST_PORT_COUNT; i++) {
            int p = BROADCAST_PORT_BASE + i;
            try {
                chosen = net.makeServer(URI.create("udp://0.0.0.0:" + p),
                        PeerRootApi.META, this::makeLocal);
                chosenPort = p;
                break;
            } catch (RuntimeException busy) {
                Log.info("ConnectionPeer: port busy, trying next", "port", p);
            }
        }
        if (chosen == null) {
            throw new RuntimeException("ConnectionPeer: no free UDP port in range "
                    + BROADCAST_PORT_BASE + ".." + (BROADCAST_PORT_BASE + BROADCAST_PORT_COUNT - 1));
        }
        server = chosen;
        listenPort = chosenPort;
        Log.info("ConnectionPeer: listener bound", "listenPort", chosenPort);

        // Client: one broadcast sender per port in the same range, so we
        // reach whichever port the peer's server actually took.
        for (int i = 0; i < BROADCAST_PORT_COUNT; i++) {
            int p = BROADCAST_PORT_BASE + i;
            URI sendUri = URI.create("udp://" + BROADCAST_ADDRESS + ":" + p);
            broadcasts.add(net.makeBroadcastClient(sendUri, PeerRootApi.META, this::makeLocal));
        }

        // Startup: broadcast a fresh random nonce; an endpoint that delivers
        // this same nonce back to us is one of our own.
        myNonce = new Random().nextInt();
        // The nonce goes out before any hello, so the endpoints our own traffic arrives from can
        // be recorded in selfEndpoints first. A fresh random value per start tells this instance
        // apart from other local instances.
        Log.info("ConnectionPeer: announcing nonce",
                "myUid", client.getUid(), "myNonce", myNonce);
        for (FastMetaBroadcast<PeerRootApi> bc : broadcasts) {
            bc.send(PeerRootApi.META, remote -> remote.nonce(myNonce));
        }

        server.ready().to(() -> Log.info("ConnectionPeer: server is ready",
                "myUid", client.getUid(), "listenPort", listenPort));
    }

    /** Builds the per-connection local handler (incoming from a peer). */
    private PeerRootApi makeLocal(MetaContext ctx) {
        return new PeerRootApiLocal<PeerRootApiRemote>(null) {
            @Override
            public void hello(short uidHash,
                              SignedKey[] serverKeys,
                              SignedKey[] peerSigns,
                              SignedKey[] peerKeys,
                              short[] requestUidHash) {
                onHello(ctx, uidHash, serverKeys, peerSigns, peerKeys, requestUidHash);
            }

            @Override
            public void enter(PeerSessionStream stream) {
                Log.info("ConnectionPeer: incoming enter is not implemented yet");
            }

            @Override
            public void nonce(int data) {
                onNonce(ctx, data);
            }
        };
    }

    private void onNonce(MetaContext ctx, int data) {
        String endpoint = endpointOf(ctx);
        // A matching nonce marks the sending endpoint as ours. Any other value is only logged and
        // never recorded.
        boolean fromMe = data == myNonce;
        Log.info("ConnectionPeer: nonce received",
                "myUid", client.getUid(),
                "myNonce", myNonce, "theirNonce", data,
                "endpoint", endpoint, "fromMe", fromMe);
        if (fromMe) {
            selfEndpoints.add(endpoint);
        }
    }

    /** Context properties 1 and 2 carry the remote ip and port. */
    private static String endpointOf(MetaContext ctx) {
        Object ip = ctx.getProperty(1);
        Object port = ctx.getProperty(2);
        return ip + ":" + port;
    }

    /**
     * Incoming hello from a peer.
     *
     * <p>Drops hellos from our own endpoints, answers with our keys when the
     * broadcast is addressed to us via {@code requestUidHash[]}, and verifies
     * the key chain when the sender is a peer we are looking for.
     */
    private void onHello(MetaContext ctx,
                         short uidHash,
                         SignedKey[] serverKeys,
                         SignedKey[] peerSigns,
                         SignedKey[] peerKeys,
                         short[] requestUidHash) {
        // Built by the same helper as in onNonce, so the strings compare equal. A hello that
        // arrives before our nonce echo from that endpoint is not filtered as our own.
        String endpoint = endpointOf(ctx);
        Log.info("ConnectionPeer: hello received",
                "myUid", client.getUid(),
                "myHash", shortHash(client.getUid()),
                "theirHash", uidHash, "endpoint", endpoint,
                "serverKeys", serverKeys == null ? -1 : serverKeys.length,
                "peerSigns", peerSigns == null ? -1 : peerSigns.length,
                "peerKeys", peerKeys == null ? -1 : peerKeys.length,
                "requestUidHash", requestUidHash == null ? "null" : Arrays.toString(requestUidHash));

        // Drop our own broadcast if it comes back.
        if (selfEndpoints.contains(endpoint)) {
            Log.info("ConnectionPeer: ignoring our own hello (endpoint match)",
                    "endpoint", endpoint);
            return;
        }

        // If the broadcast requested us by uidHash, send our keys back so
        // the requester can verify us. This is independent of whether the
        // requester is someone we're looking for ourselves.
        boolean theyWantUs = false;
        if (requestUidHash != null) {
            short myHash = shortHash(client.getUid());
            for (short h : requestUidHash) {
                // The hash is only 16 bits, so distinct UUIDs can share it, and a request meant
                // for another peer may also trigger our reply.
                if (h == myHash) { theyWantUs = true; break; }
            }
        }
        if (theyWantUs) {
            Log.info("ConnectionPeer: hello is addressed to us, replying with our keys",
                    "theirHash", uidHash, "endpoint", endpoint);
            try {
                // A failed reply is logged and does not stop the wanted-peer check below.
                answerHello();
            } catch (RuntimeException e) {
                Log.warn("ConnectionPeer: failed to reply to hello", e);
            }
        }

        // Independently: the hello may match a peer we are looking for.
        UUID remoteUid = wantedHashes.get(uidHash);
        // Only hashes registered by probeFor are checked; a hello from any other peer is ignored
        // after the optional reply.
        if (remoteUid != null) {
            Log.info("ConnectionPeer: hello matches a peer we are looking for",
                    "theirHash", uidHash, "theirUid", remoteUid);
            try {
                verifyChain(remoteUid, serverKeys, peerSigns, peerKeys);
            } catch (RuntimeException e) {
                Log.warn("ConnectionPeer: hello chain verification failed for known peer",
                        "theirUid", remoteUid, "error", String.valueOf(e));
                // Verification errors end handling here; no state changes on failure.
                return;
            }
            Log.info("ConnectionPeer: hello chain verified",
                    "theirUid", remoteUid, "theirHash", uidHash);
        } else {
            Log.info("ConnectionPeer: hello does not match any known peer; ignoring",
                    "theirHash", uidHash);
        }
    }

    /**
     * Broadcast our own credentials chain back to whoever asked.
     */
    private void answerHello() {
        short myHash = shortHash(client.getUid());
        SignedKey[] serverKeys = localServerKeys();
        SignedKey[] peerSigns = localPeerSigns();
        SignedKey[] peerKeys = new SignedKey[0];
        // A response carries no requested uidHashes.
        synchronized (broadcasts) {
            for (FastMetaBroadcast<PeerRootApi> bc : broadcasts) {
                // The empty request array keeps every receiver's theyWantUs false, so a reply never
                // triggers another reply.
                bc.send(PeerRootApi.META, remote ->
                        remote.hello(
                                myHash, serverKeys, peerSigns, peerKeys, new short[0]));
            }
        }
    }

    /**
     * Verify the {@code hello} chain in this order:
     *
     * <ol>
     *   <li>Some {@code serverKeys[i]} must be signed by one of our trusted roots.</li>
     *   <li>{@code peerSigns[i]} must be signed by that verified server key.</li>
     *   <li>{@code peerKeys[i]} must be signed by {@code peerSigns[i]}
     *       (only when the remote actually sent those keys).</li>
     * </ol>
     *
     * <p>Throws {@link IllegalStateException} on the first failing step;
     * the caller logs and gives up on the chain.
     */
    private void verifyChain(UUID remoteUid,
                             SignedKey[] serverKeys,
                             SignedKey[] peerSigns,
                             SignedKey[] peerKeys) {
        // IllegalArgumentException is also a RuntimeException, so onHello's catch handles it like
        // a failed step.
        if (serverKeys == null || peerSigns == null || peerKeys == null) {
            throw new IllegalArgumentException("null chain component");
        }

        // Match each signing key to a root of the same crypto library by its
        // provider name.
        Iterable<SignChecker> roots = client.getClientState().getRootSigners();

        // Step 1: trust any of the provided server keys.
        List<SignedKey> trustedServerKeys = new ArrayList<>();
        for (SignedKey sk : serverKeys) {
            String lib = providerOf(sk);
            for (SignChecker root : roots) {
                // Library names are compared case-insensitively; a root of another library never
                // checks this key.
                if (!lib.equalsIgnoreCase(root.getCryptoProvider().getCryptoLibName())) {
                    continue;
                }
                // One accepting root is enough; the break keeps a key from being added once per
                // matching root.
                if (root.checkSign(sk.getKey().getData(), CryptoUtils.of(sk.getSign()))) {
                    trustedServerKeys.add(sk); // matched lib == root lib
                    break;
                }
            }
        }
        // Untrusted server keys are dropped rather than rejected; at least one must pass.
        if (trustedServerKeys.isEmpty()) {
            throw new IllegalStateException("no trusted server key");
        }
        Log.info("ConnectionPeer: chain step 1/3 OK \u2014 server key trusted",
                "theirUid", remoteUid, "trustedServerKeys", trustedServerKeys.size());

        // Step 2: peerSigns[i] must be signed by a *trusted* server key.
        // Each signature lives under the SAME lib as the server key that
        // signed it.
        SignedKey verifiedPeerSign = null;
        String trustedLib = null;
        for (SignedKey ps : peerSigns) {
            String psLib = providerOf(ps);
            for (SignedKey tsk : trustedServerKeys) {
                String tskLib = providerOf(tsk);
                if (!psLib.equalsIgnoreCase(tskLib)) {
                    Log.info("ConnectionPeer: step2 lib mismatch",
                            "psLib", psLib, "tskLib", tskLib);
                    continue;
                }
                // The payload binds the peer-sign key to remoteUid, the UUID found from the
                // sender's hash. A peer-sign attested for a different uid fails here.
                byte[] signedBytes = serverAttestationBytes(remoteUid, ps);
                SignChecker serverChecker = CryptoUtils.of(tsk.getKey()).asSignPublic().toSignChecker();
                boolean ok = serverChecker.checkSign(signedBytes, CryptoUtils.of(ps.getSign()));
                Log.info("ConnectionPeer: step2 hex",
                        "serverKeyHex", HexUtils.toHexString(tsk.getKey().getData()),
                        "peerSignKeyHex", HexUtils.toHexString(ps.getKey().getData()),
                        "payloadHex", HexUtils.toHexString(signedBytes),
                        "signHex", HexUtils.toHexString(ps.getSign().getData()));
                Log.info("ConnectionPeer: step2 try",
                        "psLib", psLib, "tskLib", tskLib,
                        "signedBytesLen", signedBytes.length,
                        "signLen", ps.getSign().getData().length,
                        "ok", ok);
                if (ok) {
                    verifiedPeerSign = ps;
                    trustedLib = psLib;
                    break;
                }
            }
            // The first peer sign verified by any trusted server key wins; the rest are not
            // checked.
            if (verifiedPeerSign != null) break;
        }
        if (verifiedPeerSign == null) {
            throw new IllegalStateException("peer sign not signed by server");
        }
        Log.info("ConnectionPeer: chain step 2/3 OK \u2014 peer sign trusted",
                "theirUid", remoteUid, "lib", trustedLib);

        // Step 3: peerKeys[i] must be signed by the verified peer-sign key.
        SignChecker peerSignChecker = CryptoUtils.of(verifiedPeerSign.getKey()).asSignPublic().toSignChecker();
        SignedKey verifiedPeerKey = null;
        for (SignedKey pk : peerKeys) {
            String pkLib = providerOf(pk);
            // Peer keys from a library other than the verified peer sign's are skipped, not
            // rejected.
            if (!trustedLib.equalsIgnoreCase(pkLib)) continue;
            if (peerSignChecker.checkSign(pk.getKey().getData(), CryptoUtils.of(pk.getSign()))) {
                verifiedPeerKey = pk;
                break;
            }
        }
        // An empty peerKeys array passes step 3. A non-empty one needs at least one verified key;
        // the unverified others are ignored.
        if (peerKeys.length > 0 && verifiedPeerKey == null) {
            throw new IllegalStateException("peer key not signed by peer sign");
        }
        Log.info("ConnectionPeer: chain step 3/3 OK \u2014 peer keys trusted",
                "theirUid", remoteUid, "peerKeys", peerKeys.length);
    }

    private static String providerOf(SignedKey sk) {
        // A missing key yields an empty provider name instead of throwing.
        if (sk == null || sk.getKey() == null) return "";
        // The crypto library is identified by the provider name of the key.
        return CryptoUtils.of(sk.getKey()).getProviderName();
    }

    /**
     * Payload a server signs when attesting a peer-sign key:
     *
     * <pre>
     *   UUID          peerUid      (via FastMeta.META_UUID)
     *   KeySignPublic peerSignKey  (via KeySignPublic.META)
     * </pre>
     */
    private static byte[] serverAttestationBytes(UUID uid, SignedKey peerSign) {
        DataInOut out = new DataInOut();
        // Field order, uid then key, must match the byte layout the server signed; swapping the
        // two changes the bytes and every check fails.
        FastMeta.META_UUID.serialize(MetaContext.STUB, uid, out);
        KeySignPublic.META.serialize(MetaContext.STUB,
                (KeySignPublic) peerSign.getKey(), out);
        return out.toArray();
    }

    boolean isConnected(UUID remoteUid) {
        return remotes.containsKey(remoteUid);
    }

    /** Direct peer messaging is not supported yet; always returns false. */
    boolean sendMessage(UUID remoteUid, byte[] data) {
        return false;
    }

    /**
     * Remember {@code uidHash → uid} so that an incoming {@code hello()} from
     * that peer gets its chain verified, and broadcast a hello requesting
     * that uidHash on all ports.
     */
    void probeFor(UUID targetUid) {
        Log.info("ConnectionPeer.probeFor: entry",
                "targetUid", targetUid, "listenPort", listenPort,
                "broadcasts", broadcasts.size(), "closed", closed.get());
        // A null target, a start that has not bound (or failed), or a closed instance sends
        // nothing and registers nothing.
        if (targetUid == null || broadcasts.isEmpty() || closed.get()) {
            Log.info("ConnectionPeer.probeFor: skipped",
                    "targetUid", targetUid,
                    "broadcasts", broadcasts.size(), "closed", closed.get());
            return;
        }
        // wantedHashes is keyed by this 16-bit hash, so probing two UUIDs with the same hash keeps
        // only the later one.
        short uidHash = shortHash(targetUid);
        short myHash = shortHash(client.getUid());
        SignedKey[] serverKeys = localServerKeys();
        SignedKey[] peerSigns = localPeerSigns();
        // No peer keys are tracked here, so none are sent.
        SignedKey[] peerKeys = new SignedKey[0];
        // Register the peer so we can verify an incoming hello.
        wantedHashes.put(uidHash, targetUid);

        Log.info("ConnectionPeer.probeFor: broadcasting hello on all ports",
                "myUid", client.getUid(),
                "myHash", myHash,
                "targetUid", targetUid, "targetHash", uidHash,
                "ports", broadcasts.size());
        synchronized (broadcasts) {
            for (FastMetaBroadcast<PeerRootApi> bc : broadcasts) {
                bc.send(PeerRootApi.META, remote ->
                        remote.hello(
                                myHash, serverKeys, peerSigns, peerKeys,
                                new short[]{uidHash}));
            }
        }
        Log.info("ConnectionPeer.probeFor: hello sent",
                "targetHash", uidHash);
    }

    /**
     * Stateless 16-bit hash of a UUID: XOR of the two 64-bit halves
     * truncated to short. Both sides compute the same value, so it is
     * a valid identifier in {@code requestUidHash[]}.
     */
    static short shortHash(UUID uid) {
        if (uid == null) return 0;
        // Only the low 16 bits survive the cast. For example, msb 0x1234 and lsb 0x0F0F give
        // 0x1D3B; results above 0x7FFF come out negative. A null uid and a UUID whose halves are
        // equal both hash to 0.
        long x = uid.getMostSignificantBits() ^ uid.getLeastSignificantBits();
        return (short) x;
    }

    /**
     * Server signing keys to send to a peer on hello:
     * all signing keys of every known server.
     */
    private SignedKey[] localServerKeys() {
        List<SignedKey> out = new ArrayList<>();
        for (ClientState.ServerInfo info : client.getClientState().getServerInfoAll()) {
            ServerDescriptor d = info.getDescriptor();
            // Servers without a descriptor or signing keys add nothing. If none remain, the array
            // is empty and the receiver's step 1 fails.
            if (d == null) continue;
            if (d.getSigningKeys() == null) continue;
            for (SignedKey k : d.getSigningKeys()) {
                if (k != null) {
                    out.add(k);
                    Log.info("ConnectionPeer: localServerKey",
                            "serverId", info.getServerId(),
                            "provider", CryptoUtils.of(k.getKey()).getProviderName(),
                            "keyHex", HexUtils.toHexString(k.getKey().getData()));
                }
            }
        }
        return out.toArray(new SignedKey[0]);
    }

    /** Local peer's signed keys, one per identity credential. */
    private SignedKey[] localPeerSigns() {
        // One entry per credential, in the same order; no credentials give an empty array.
        SignedKey[] out = new SignedKey[creds.length];
        for (int i = 0; i < creds.length; i++) {
            out[i] = new SignedKey(creds[i].getPublicKey(), creds[i].getSign());
        }
        return out;
    }

    @Override
    public void close() {
        // compareAndSet makes close run once; later calls return at once.
        if (!closed.compareAndSet(false, true)) return;
        Log.info("ConnectionPeer: closing",
                "myUid", client.getUid(), "listenPort", listenPort, "broadcasts", broadcasts.size());
        // The senders are taken out under the lock the send loops hold, so no send uses one
        // after it is destroyed, and clearing makes any later probeFor skip, as it checks for an
        // empty list.
        List<FastMetaBroadcast<PeerRootApi>> senders;
        synchronized (broadcasts) {
            senders = new ArrayList<>(broadcasts);
            broadcasts.clear();
        }
        for (FastMetaBroadcast<PeerRootApi> bc : senders) {
            // Failures are swallowed so the remaining senders and the server are still destroyed.
            try { bc.destroy(false); }
            catch (RuntimeException ignored) {}
        }
        FastMetaServer<PeerRootApi> s = server;
        if (s != null) {
            try { s.destroy(false); }
            catch (RuntimeException ignored) {}
        }
    }
}
