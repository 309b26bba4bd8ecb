// Stand-in for Paper (not the real Paper API): the order handlers run in, LOWEST first and MONITOR last.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
