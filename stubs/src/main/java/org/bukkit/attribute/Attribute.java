// Stand-in for Paper (not the real Paper API): the item attributes the plugin modifies.
package org.bukkit.attribute;

public enum Attribute { GENERIC_ATTACK_DAMAGE, GENERIC_ATTACK_SPEED, GENERIC_ATTACK_KNOCKBACK, GENERIC_MOVEMENT_SPEED }
