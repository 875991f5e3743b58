// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.gameevent.GameEvent: only what this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public final class GameEvent {
    /**
     * These are direct holders, not registry entries as in Minecraft, so they carry no key.
     */
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ENTITY_DAMAGE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ENTITY_DIE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ENTITY_INTERACT = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> EAT = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> STEP = Holder.direct(new GameEvent(16));
    private final int notificationRadius;

    public GameEvent(int notificationRadius) {
        this.notificationRadius = notificationRadius;
    }

    public int notificationRadius() { return notificationRadius; }
}
