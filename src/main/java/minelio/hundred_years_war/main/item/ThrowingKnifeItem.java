/*
 * Iron-tier sword that doubles as a thrown weapon. Using it on the server launches four knife
 * projectiles in a horizontal fan around the player's aim and plays a throw sound. Each use costs
 * 2 durability (not in creative) and starts a 20-tick cooldown. Both sides swing the arm.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.projectile.ThrowingKnifeEntity;

public class ThrowingKnifeItem extends SwordItem {

    private static final int THROW_COUNT = 4;
    private static final float THROW_SPEED = 1.45f;
    private static final float THROW_INACCURACY = 5.5f;
    private static final int COOLDOWN_TICKS = 20;
    /**
     * 150 durability at 2 per throw allows 75 throws.
     */
    private static final int DURABILITY_PER_USE = 2;
    /**
     * Yaw offsets in degrees for throws 0..3, symmetric about the aim.
     */
    private static final float[] FAN_OFFSETS = {-8.0f, -3.0f, 3.0f, 8.0f};

    public ThrowingKnifeItem() {
        super(Tiers.IRON, new Properties()
                .stacksTo(1)
                .durability(150)
                .attributes(SwordItem.createAttributes(Tiers.IRON, 1, -1.8f)));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Checked on both sides before anything runs, so a use during cooldown fails on the client
        // too.
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }

        if (!level.isClientSide) {
            RandomSource random = player.getRandom();
            float basePitch = player.getXRot();
            float baseYaw = player.getYRot();

            for (int i = 0; i < THROW_COUNT; i++) {
                ThrowingKnifeEntity knife = new ThrowingKnifeEntity(level, player);
                knife.setBaseDamage(4.0);
                float yaw = baseYaw + getFanOffset(i, random);
                // Pitch jitter is in [-1, 1) degrees; THROW_INACCURACY adds further random spread
                // inside shootFromRotation.
                float pitch = basePitch + (random.nextFloat() - 0.5f) * 2.0f;
                knife.shootFromRotation(player, pitch, yaw, 0.0f, THROW_SPEED, THROW_INACCURACY);
                knife.setCritArrow(false);
                level.addFreshEntity(knife);
            }

            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.64f, 1.0f + (random.nextFloat() - 0.5f) * 0.2f);

            if (!player.getAbilities().instabuild) {
                // The hand used is mapped to its equipment slot, so the durability loss is charged
                // to the slot this stack came from.
                stack.hurtAndBreak(DURABILITY_PER_USE, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            }

            player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
            player.awardStat(Stats.ITEM_USED.get(this));
        }

        player.swing(hand, true);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    // 扇形投掷的水平偏移角，附带少量随机抖动
    private float getFanOffset(int index, RandomSource random) {
        // Clamps the index so any throw beyond the table reuses the last offset. For example,
        // index 2 gives 3 degrees plus jitter in [-0.75, 0.75), so 2.25 to 3.75.
        int safeIndex = Math.min(index, FAN_OFFSETS.length - 1);
        float offset = FAN_OFFSETS[safeIndex];
        float jitter = (random.nextFloat() - 0.5f) * 1.5f;
        return offset + jitter;
    }
}
