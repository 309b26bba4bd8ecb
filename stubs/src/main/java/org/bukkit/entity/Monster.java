// Stand-in for Paper (not the real Paper API): marks hostile mobs.
package org.bukkit.entity;

public interface Monster extends Enemy { }
