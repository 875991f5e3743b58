/*
 * encode and decode share this wire order: a presence flag, the owner UUID only when that flag is
 * true, level as a VarInt, the hold flag, then the strategy id string. decode builds through the
 * constructor, so received data gets the same limits: level at least 1 and a null strategy
 * replaced by FREE_FIGHT. The setters apply those limits too, so they hold for the object's whole
 * life.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.main.entity.utils.AttackStrategy;

/**
 * 卷轴召唤的参数载体：所有者、等级、hold 标记与攻击策略，可通过网络缓冲区编解码。
 */
public class ScrollSummonConfig {
    private UUID ownerUUID;
    private int level;
    private boolean hold;
    private AttackStrategy attackStrategy;

    public ScrollSummonConfig(UUID ownerUUID, int level, boolean hold, AttackStrategy attackStrategy) {
        this.ownerUUID = ownerUUID;
        // Levels of 0 or below become 1, e.g. -3 is stored as 1.
        this.level = Math.max(1, level);
        this.hold = hold;
        this.attackStrategy = attackStrategy == null ? AttackStrategy.FREE_FIGHT : attackStrategy;
    }

    public static ScrollSummonConfig defaultFor(UUID playerUUID) {
        return new ScrollSummonConfig(playerUUID, 1, false, AttackStrategy.FREE_FIGHT);
    }

    public static ScrollSummonConfig decode(FriendlyByteBuf buf) {
        UUID ownerUUID = buf.readBoolean() ? buf.readUUID() : null;
        int level = buf.readVarInt();
        boolean hold = buf.readBoolean();
        // If fromId yields null, the constructor substitutes FREE_FIGHT.
        AttackStrategy strategy = AttackStrategy.fromId(buf.readUtf());
        return new ScrollSummonConfig(ownerUUID, level, hold, strategy);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ownerUUID != null);
        if (ownerUUID != null) {
            buf.writeUUID(ownerUUID);
        }
        buf.writeVarInt(level);
        buf.writeBoolean(hold);
        // attackStrategy cannot be null here, because the constructor and setter both replace
        // null.
        buf.writeUtf(attackStrategy.getId());
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = Math.max(1, level);
    }

    public boolean isHold() {
        return hold;
    }

    public void setHold(boolean hold) {
        this.hold = hold;
    }

    public AttackStrategy getAttackStrategy() {
        return attackStrategy;
    }

    public void setAttackStrategy(AttackStrategy attackStrategy) {
        this.attackStrategy = attackStrategy == null ? AttackStrategy.FREE_FIGHT : attackStrategy;
    }

    /**
     * The copy shares the same UUID and strategy references and passes through the constructor's
     * checks again.
     */
    public ScrollSummonConfig copy() {
        return new ScrollSummonConfig(ownerUUID, level, hold, attackStrategy);
    }
}
