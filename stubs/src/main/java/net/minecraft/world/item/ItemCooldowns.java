// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.ItemCooldowns: only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Per-item cooldowns counted in ticks. */
public class ItemCooldowns {
    private final Map<Item, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return getCooldownPercent(item, 0.0F) > 0.0F;
    }

    /** The part of the cooldown still to run, 1 at its start and 0 when over. */
    public float getCooldownPercent(Item item, float partialTicks) {
        Cooldown cooldown = cooldowns.get(item);
        if (cooldown == null) {
            return 0.0F;
        }
        float total = cooldown.endTime - cooldown.startTime;
        float left = cooldown.endTime - (tickCount + partialTicks);
        return total <= 0.0F ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void tick() {
        tickCount++;
        Iterator<Cooldown> iterator = cooldowns.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().endTime <= tickCount) {
                iterator.remove();
            }
        }
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new Cooldown(tickCount, tickCount + ticks));
    }

    public void removeCooldown(Item item) {
        cooldowns.remove(item);
    }

    private record Cooldown(int startTime, int endTime) {
    }
}
