// Stand-in for the outside crypto library: names the crypto library behind a key or checker.
package io.aether.crypto;

@FunctionalInterface
public interface CryptoProvider {
    String getCryptoLibName();
}
