// Stand-in for the outside utility library.
package io.aether.utils.interfaces;

@FunctionalInterface
public interface ARunnable {
    void run();
}
