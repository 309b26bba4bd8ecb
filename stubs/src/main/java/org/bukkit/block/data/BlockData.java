// Stand-in for Paper (not the real Paper API): the state of a block, which only particles here are given.
package org.bukkit.block.data;

public class BlockData { }
