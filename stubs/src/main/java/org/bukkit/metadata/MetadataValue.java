// Stand-in for Paper (not the real Paper API): a value a plugin attached to an entity.
package org.bukkit.metadata;

public class MetadataValue {
    private final Object value;

    public MetadataValue(Object value) { this.value = value; }

    public Object value() { return value; }
    public String asString() { return String.valueOf(value); }
}
