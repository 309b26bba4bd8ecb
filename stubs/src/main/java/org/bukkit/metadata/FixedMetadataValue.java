// Stand-in for Paper (not the real Paper API): a metadata value that does not change.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue extends MetadataValue {
    /**
     * owningPlugin is ignored. Bukkit keeps it.
     */
    public FixedMetadataValue(Plugin owningPlugin, Object value) { super(value); }
}
