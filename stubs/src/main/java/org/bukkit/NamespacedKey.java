// Stand-in for Paper (not the real Paper API): a namespace:key identifier.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Takes any namespace and key unchecked, where Paper throws IllegalArgumentException for
     * invalid characters.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(), key); }

    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
