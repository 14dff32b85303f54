// Stand-in for the outside logging library: a log node, here only the element type of an empty pair list.
package io.aether.logger;

public final class LNode {
}
