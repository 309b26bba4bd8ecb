// Stand-in for Paper (not the real Paper API): a loaded plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

import standin.Server;

public interface Plugin {
    Server getServer();

    Logger getLogger();

    String getName();
}
