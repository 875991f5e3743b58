/*
 * A thrown knife projectile that can never be picked up, is shown as the throwing knife item, and
 * replaces the arrow impact sounds with a higher-pitched trident hit. On the server it removes
 * itself after 60 consecutive ticks of hovering almost still without being stuck in the ground.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class ThrowingKnifeEntity extends AbstractArrow implements ItemSupplier {
    /**
     * Counts consecutive server ticks spent nearly still while not in the ground; it resets
     * whenever the knife moves or is stuck in the ground.
     */
    private int stuckTicks;

    public ThrowingKnifeEntity(EntityType<? extends ThrowingKnifeEntity> type, Level level) {
        super(type, level);
        // Pickup is disallowed in both constructors.
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    public ThrowingKnifeEntity(Level level, LivingEntity owner) {
        super(
                HywEntityRegistry.THROWING_KNIFE_PROJECTILE.get(),
                owner,
                level,
                new ItemStack(HywItemRegistry.THROWING_KNIFE.get()),
                new ItemStack(HywItemRegistry.THROWING_KNIFE.get())
        );
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(HywItemRegistry.THROWING_KNIFE.get());
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(HywItemRegistry.THROWING_KNIFE.get());
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            return;
        }

        // 未插入地面且几乎静止时计数，持续60tick后移除
        if (this.inGround || this.getDeltaMovement().lengthSqr() >= 1.0E-4) {
            // A speed of 0.01 blocks per tick or more (1.0E-4 squared) counts as moving. A knife
            // stuck in the ground is never removed by this timer.
            this.stuckTicks = 0;
            return;
        }

        // Because of the pre-increment, the 60th still tick triggers removal, which is about three
        // seconds at 20 ticks per second.
        if (++this.stuckTicks >= 60) {
            this.discard();
        }
    }

    @Override
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (sound == net.minecraft.sounds.SoundEvents.ARROW_HIT || sound == net.minecraft.sounds.SoundEvents.ARROW_HIT_PLAYER) {
            // For example, a pitch of 1.0 is raised to 1.2; every other sound passes through
            // unchanged.
            super.playSound(net.minecraft.sounds.SoundEvents.TRIDENT_HIT, volume, pitch * 1.2F);
            return;
        }
        super.playSound(sound, volume, pitch);
    }
}
