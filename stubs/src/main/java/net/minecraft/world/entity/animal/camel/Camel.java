// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.camel.Camel: only what this mod calls.
package net.minecraft.world.entity.animal.camel;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;

public class Camel extends AbstractHorse {
    /**
     * This brain is empty, while the game builds the camel's with sensors and activities.
     */
    private final Brain<Camel> brain = new Brain<>();
    private long lastPoseChangeTick;
    private boolean dashing;

    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createBaseHorseAttributes()
                .add(Attributes.MAX_HEALTH, 32.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.09F)
                .add(Attributes.JUMP_STRENGTH, 0.42F)
                .add(Attributes.STEP_HEIGHT, 1.5D);
    }

    @Override
    public Brain<Camel> getBrain() { return this.brain; }

    /**
     * Here sitting is read from the pose, whereas the game reads it from a negative last pose
     * change tick.
     */
    public boolean isCamelSitting() { return this.getPose() == Pose.SITTING; }

    public boolean isInPoseTransition() {
        long elapsed = this.level().getGameTime() - Math.abs(this.lastPoseChangeTick);
        return elapsed < (long) (this.isCamelSitting() ? 40 : 52);
    }

    public void sitDown() {
        if (!this.isCamelSitting()) {
            this.setPose(Pose.SITTING);
            this.resetLastPoseChangeTick(-this.level().getGameTime());
        }
    }

    public void standUp() {
        if (this.isCamelSitting()) {
            this.setPose(Pose.STANDING);
            this.resetLastPoseChangeTick(this.level().getGameTime());
        }
    }

    public void standUpInstantly() {
        this.setPose(Pose.STANDING);
        this.resetLastPoseChangeTick(this.level().getGameTime() - 52L);
    }

    public void resetLastPoseChangeTick(long tick) { this.lastPoseChangeTick = tick; }

    public boolean isDashing() { return this.dashing; }

    public void setDashing(boolean dashing) { this.dashing = dashing; }

    @Override
    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }
}
