// Stand-in for the outside network library: what a handler knows of the datagram it handles.
package io.aether.net.fastMeta;

import java.util.Map;

public final class MetaContext {
    /** A context with no properties. */
    public static final MetaContext STUB = new MetaContext(Map.of());

    private final Map<Integer, Object> properties;

    /** Over UDP, property 1 is the sender's IP string and 2 its port. */
    public MetaContext(Map<Integer, Object> properties) {
        this.properties = properties;
    }

    public Object getProperty(int key) {
        return properties.get(key);
    }
}
