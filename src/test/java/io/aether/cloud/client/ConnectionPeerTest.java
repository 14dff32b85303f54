/*
 * Tests the LAN peer logic through AetherCloudClient, with credentials issued by a PeerExample
 * cloud, and judges it only by what it prints. setUp sends System.out into the log buffer, and
 * each check either counts matching lines or polls until one appears. Listeners are expected on
 * UDP ports counting up from 57321. Every client and fake sender goes into open, and tearDown
 * closes them before stdout is restored, so their ports are free for the next test.
 */
package io.aether.cloud.client;

import io.aether.api.clienttypes.PeerIdentityCredentials;
import io.aether.api.common.SignedKey;
import io.aether.api.peerapi.PeerRootApi;
import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.FastMetaNet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import static io.aether.cloud.client.ConnectionPeer.shortHash;
import static java.util.concurrent.CompletableFuture.runAsync;
import static org.junit.jupiter.api.Assertions.*;

/** Runs the jobs on loopback (peer.broadcast.address) and reads what they log. */
class ConnectionPeerTest {

    /**
     * lines() rereads this whole buffer on each call, so a count covers everything logged since
     * setUp, by every client in the test.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final List<AutoCloseable> open = new ArrayList<>();
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private PrintStream stdout;
    private PeerExample cloud;

    @BeforeEach
    void setUp() throws Exception {
        stdout = System.out;
        // Autoflush makes each println from the receiver threads show up in the buffer at once, so
        // await can see it.
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        cloud = new PeerExample();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closing before stdout is restored keeps the close messages in this test's buffer.
        for (AutoCloseable c : open) c.close();
        System.setOut(stdout);
    }

    /**
     * The issuer and the attested uid are separate so tests can build bad chains: another
     * PeerExample means a server key under an untrusted root, and another uid means a peer sign
     * attested for the wrong client.
     */
    private AetherCloudClient client(PeerExample issuer, UUID uid, UUID attestedUid) throws Exception {
        AetherCloudClient c = issuer.client(uid, issuer.credentials(attestedUid));
        open.add(c);
        return c;
    }

    private AetherCloudClient started(UUID uid) throws Exception {
        AetherCloudClient c = client(cloud, uid, uid);
        c.start();
        return c;
    }

    /**
     * A line counts only when it contains every part, in any order.
     */
    private long lines(String... parts) {
        return log.toString(StandardCharsets.UTF_8).lines()
                .filter(l -> Arrays.stream(parts).allMatch(l::contains)).count();
    }

    private void await(String... parts) throws InterruptedException {
        // Polls every 20 ms and gives up after 250 tries, about 5 seconds, printing the whole log.
        for (int i = 0; lines(parts) == 0; i++) {
            if (i == 250) fail("no log line with " + Arrays.toString(parts) + " in:\n" + log);
            Thread.sleep(20);
        }
    }


    @Test
    void startBindsFirstFreePortAndSendsNonceOnEveryPort() throws Exception {
        started(a);
        started(b);
        await("listener bound", "listenPort=57321");
        // The second client gets 57322 because the first already holds 57321.
        await("listener bound", "listenPort=57322");
        await("nonce received", "myUid=" + a, "fromMe=false");
    }

    @Test
    void ownNonceMarksOwnEndpointAndOwnHelloIsDropped() throws Exception {
        started(a).probePeer(b);
        await("nonce received", "myUid=" + a, "fromMe=true");
        await("ignoring our own hello");
    }

    @Test
    void probeAsksForThePeersHash() throws Exception {
        started(b);
        started(a).probePeer(b);
        await("hello received", "myUid=" + b, "theirHash=" + shortHash(a), "requestUidHash=[" + shortHash(b) + "]");
    }

    @Test
    void helloAddressedToUsIsAnsweredWithNoRequests() throws Exception {
        started(b);
        started(a).probePeer(b);
        await("hello received", "myUid=" + a, "theirHash=" + shortHash(b), "requestUidHash=[]");
    }

    @Test
    void probedPeersChainIsVerified() throws Exception {
        started(b);
        started(a).probePeer(b);
        await("hello chain verified", "theirUid=" + b);
    }

    @Test
    void shortHashXorsTheHalves() {
        // Most significant half 0x1234, least significant half 0x0F0F, and every other bit zero:
        // 0x1234 XOR 0x0F0F = 0x1D3B. A null uid hashes to 0.
        assertEquals((short) 0x1D3B, shortHash(new UUID(0x1234, 0x0F0F)));
        assertEquals(0, shortHash(null));
    }

    @Test
    void closeRunsOnceAndFreesThePort() throws Exception {
        AetherCloudClient c = started(a);
        c.close();
        c.close();
        // The second close must not log again.
        assertEquals(1, lines("ConnectionPeer: closing"));
        // Binding 57321 would throw if the closed client still held it.
        new DatagramSocket(57321).close();
        // Probes still sending while close destroys the senders must neither fail nor use them.
        for (int i = 0; i < 5; i++) {
            // Each round can start again on 57321 because the last round's close freed it.
            AetherCloudClient p = started(a);
            AtomicBoolean closed = new AtomicBoolean();
            Runnable probe = () -> { while (!closed.get()) p.probePeer(b); };
            CompletableFuture<Void> probing = CompletableFuture.allOf(runAsync(probe), runAsync(probe), runAsync(probe));
            Thread.sleep(10);
            p.close();
            closed.set(true);
            // get() rethrows, as an ExecutionException, any exception a probe loop hit while close
            // ran.
            probing.get();
        }
    }

    @Test
    void serverKeyOfAnotherRootFailsStepOne() throws Exception {
        // A fresh PeerExample has its own root, so b's server key is signed by a root that a does
        // not trust.
        client(new PeerExample(), b, b).start();
        started(a).probePeer(b);
        await("verification failed", "theirUid=" + b, "no trusted server key");
        assertEquals(0, lines("chain verified"));
    }

    @Test
    void peerSignAttestedForAnotherUidFailsStepTwo() throws Exception {
        // The server's attestation covers a random uid, not b.
        client(cloud, b, UUID.randomUUID()).start();
        started(a).probePeer(b);
        await("verification failed", "theirUid=" + b, "peer sign not signed by server");
        assertEquals(0, lines("chain verified"));
    }

    @Test
    void peerKeyNotSignedByPeerSignFailsStepThree() throws Exception {
        // a is the only client, so its listener holds 57321, where the fake sends.
        started(a).probePeer(b);
        PeerIdentityCredentials creds = cloud.credentials(b);
        SignedKey peerSign = new SignedKey(creds.getPublicKey(), creds.getSign());
        FastMetaBroadcast<PeerRootApi> fake = FastMetaNet.INSTANCE.get().makeBroadcastClient(
                URI.create("udp://127.0.0.1:57321"), PeerRootApi.META, ctx -> null);
        // Registered so tearDown closes the fake's socket and waits for its receiver thread.
        open.add(() -> fake.destroy(false));
        // The server's attestation stands where the peer sign's signature over the key should be.
        fake.send(PeerRootApi.META, remote -> remote.hello(shortHash(b), new SignedKey[]{cloud.serverKey},
                new SignedKey[]{peerSign}, new SignedKey[]{peerSign}, new short[0]));
        // The server key and the peer sign are genuine, so the first two steps pass before the
        // third fails.
        await("chain step 2/3 OK", "theirUid=" + b);
        await("verification failed", "theirUid=" + b, "peer key not signed by peer sign");
        assertEquals(0, lines("chain verified"));
    }

    @Test
    void busyPortIsSkipped() throws Exception {
        // The busy socket stays open only while start runs.
        try (DatagramSocket busy = new DatagramSocket(57321)) {
            started(a);
        }
        assertEquals(1, lines("port busy", "port=57321"));
        assertEquals(1, lines("listener bound", "listenPort=57322"));
    }

    @Test
    void allTenPortsBusyFailsAndLaterProbesAreSkipped() throws Exception {
        List<DatagramSocket> busy = new ArrayList<>();
        try {
            // Takes all ten ports, 57321 through 57330.
            for (int p = 57321; p <= 57330; p++) busy.add(new DatagramSocket(p));
            AetherCloudClient c = client(cloud, a, a);
            RuntimeException e = assertThrows(RuntimeException.class, c::start);
            assertTrue(e.getMessage().contains("no free UDP port"));
            // A client whose start failed must skip the probe, not send it.
            c.probePeer(b);
        } finally {
            // Frees the ports even when an assertion above fails.
            for (DatagramSocket s : busy) s.close();
        }
        assertEquals(1, lines("probeFor: skipped"));
    }

    @Test
    void probesAreSkippedForNullBeforeStartAndAfterClose() throws Exception {
        AetherCloudClient c = client(cloud, a, a);
        c.probePeer(b);
        c.start();
        c.probePeer(null);
        c.close();
        c.probePeer(b);
        // One skip each: before start, for a null uid, and after close.
        assertEquals(3, lines("probeFor: skipped"));
        assertEquals(0, lines("probeFor: hello sent"));
    }
}
