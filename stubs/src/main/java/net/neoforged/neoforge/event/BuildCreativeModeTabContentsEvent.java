// Stand-in for NeoForge 21.1 net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent: only what this mod calls.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on the mod bus when a creative tab's contents are built, for mods to add to or order the
 * tab's entries (parent tab and search tab lists).
 */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final List<ItemStack> parentEntries;
    private final List<ItemStack> searchEntries;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, List<ItemStack> parentEntries, List<ItemStack> searchEntries) {
        this.tab = tab;
        this.parentEntries = parentEntries;
        this.searchEntries = searchEntries;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    /** The parent tab's entries, in order; the same stack objects the tab holds. */
    public Set<ItemStack> getParentEntries() {
        // Builds a new set from the list on each call, so later inserts are not seen, unlike
        // NeoForge, which returns an unmodifiable view of its live set.
        return Collections.unmodifiableSet(identitySet(parentEntries));
    }

    public Set<ItemStack> getSearchEntries() {
        return Collections.unmodifiableSet(identitySet(searchEntries));
    }

    @Override
    public void accept(ItemStack newEntry, CreativeModeTab.TabVisibility visibility) {
        // Appends even a stack already listed; NeoForge keeps each tab's entries in a set keyed by
        // item and components.
        for (List<ItemStack> entries : listsFor(visibility)) {
            entries.add(newEntry);
        }
    }

    public void insertFirst(ItemStack newEntry, CreativeModeTab.TabVisibility visibility) {
        for (List<ItemStack> entries : listsFor(visibility)) {
            entries.add(0, newEntry);
        }
    }

    public void insertAfter(ItemStack existingEntry, ItemStack newEntry, CreativeModeTab.TabVisibility visibility) {
        for (List<ItemStack> entries : listsFor(visibility)) {
            // Matches by object identity, where NeoForge matches by item and components.
            int index = indexOf(entries, existingEntry);
            if (index < 0) {
                throw new IllegalArgumentException("Itemstack " + existingEntry + " does not exist in tab's list");
            }
            entries.add(index + 1, newEntry);
        }
    }

    public void insertBefore(ItemStack existingEntry, ItemStack newEntry, CreativeModeTab.TabVisibility visibility) {
        for (List<ItemStack> entries : listsFor(visibility)) {
            int index = indexOf(entries, existingEntry);
            if (index < 0) {
                throw new IllegalArgumentException("Itemstack " + existingEntry + " does not exist in tab's list");
            }
            entries.add(index, newEntry);
        }
    }

    private List<List<ItemStack>> listsFor(CreativeModeTab.TabVisibility visibility) {
        List<List<ItemStack>> lists = new ArrayList<>(2);
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) {
            lists.add(parentEntries);
        }
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) {
            lists.add(searchEntries);
        }
        return lists;
    }

    private static int indexOf(List<ItemStack> entries, ItemStack stack) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i) == stack) {
                return i;
            }
        }
        return -1;
    }

    /** ItemStack keeps Object's equals, so a linked hash set holds each stack object once, in order. */
    private static Set<ItemStack> identitySet(List<ItemStack> entries) {
        return new LinkedHashSet<>(entries);
    }
}
