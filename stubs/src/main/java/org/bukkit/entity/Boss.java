// Stand-in for Paper (not the real Paper API): a marker type the plugin tests with instanceof.
package org.bukkit.entity;

public interface Boss { }
