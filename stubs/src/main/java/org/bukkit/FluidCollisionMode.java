// Stand-in for Paper (not the real Paper API): how ray traces treat fluids (this flat world has none).
package org.bukkit;

public enum FluidCollisionMode { NEVER }
