// Stand-in for Paper (not the real Paper API): a player's 36 slots, 4 armour slots and off hand (slot 40), with the held slot.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public static final int OFF_HAND_SLOT = 40;
    private int heldSlot;

    public PlayerInventory() { super(41, Component.text("Crafting")); }

    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }

    /** The held stack itself, or an empty stack when the hand is empty. */
    public ItemStack getItemInMainHand() { return orEmpty(getItem(heldSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    public ItemStack getItemInOffHand() { return orEmpty(getItem(OFF_HAND_SLOT)); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND_SLOT, item); }

    /** Puts each item in the first empty storage slot; returns those that did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int slot = 0;
            while (slot < 36 && getItem(slot) != null && !getItem(slot).getType().isAir()) slot++;
            if (slot < 36) setItem(slot, items[i]); else leftover.put(i, items[i]);
        }
        return leftover;
    }

    private static ItemStack orEmpty(ItemStack item) { return item == null ? new ItemStack(Material.AIR, 0) : item; }
}
