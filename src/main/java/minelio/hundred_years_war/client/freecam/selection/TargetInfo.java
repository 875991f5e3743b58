package minelio.hundred_years_war.client.freecam.selection;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * One order shown for a unit: its type ("target", "formTarget", "attackTarget",
 * "formAttackTarget", "entityTarget", "followTarget") and either the block it goes to or the entity
 * it attacks or follows. Equal type, block and entity make equal infos, so a unit's set of targets
 * holds each order once.
 */
public final class TargetInfo {
    /**
     * Any of the three fields may be null; equals and hashCode both accept nulls.
     */
    private final String type;
    private final BlockPos position;
    private final Entity hywTarget;

    public TargetInfo(String type, BlockPos position, Entity hywTarget) {
        this.type = type;
        this.position = position;
        this.hywTarget = hywTarget;
    }

    public String getType() {
        return this.type;
    }

    /**
     * The block ordered to, or null for an entity order.
     */
    public BlockPos getPosition() {
        return this.position;
    }

    /**
     * The entity attacked or followed, or null for a block order.
     */
    public Entity getHywTarget() {
        return this.hywTarget;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TargetInfo that)) {
            return false;
        }
        // The entity is compared by identity, not by equals, so two entity objects that compare
        // equal still make distinct infos; hashCode uses identityHashCode to stay consistent with
        // this.
        return Objects.equals(this.type, that.type)
                && Objects.equals(this.position, that.position)
                && this.hywTarget == that.hywTarget;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.position, System.identityHashCode(this.hywTarget));
    }

    @Override
    public String toString() {
        // An entity order prints the entity and a block order prints the position.
        return "TargetInfo{" + this.type + ", " + (this.hywTarget != null ? this.hywTarget : this.position) + "}";
    }
}
