/*
 * Gives each staff stack a persistent random UUID in its tag, and provides a ray cast that picks
 * the nearest hit entity or block along the player's view. inventoryTick writes the id on the
 * server while a player holds the stack. The static getItemUUID reads the id or creates it on
 * demand, so both paths share the same ItemUUID entry. use always reports success and
 * interactLivingEntity always passes, so the item changes nothing itself on those calls.
 */
package minelio.hundred_years_war.main.item;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class CommandStaffItem extends Item {
    public static final String TEAM_UUID_LIST_KEY = "TeamEntityUUIDs";
    /**
     * Tag key for the per-stack id. It is private, so other classes reach the id only through
     * getItemUUID.
     */
    private static final String ITEM_UUID_KEY = "ItemUUID";
    public static final String TARGET_BLOCK_POS_KEY = "TargetBlockPos";
    public static final String ATTACK_TARGET_ENTITY_KEY = "AttackTargetEntity";
    public static final String ATTACK_MOVE_BLOCK_POS_KEY = "AttackMoveBlockPos";

    private static final int PICK_DISTANCE = 200;

    public CommandStaffItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * The UUID is assigned only when isClientSide is false and only while a player carries the
     * stack. An existing id is never replaced.
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (!level.isClientSide && entity instanceof Player) {
            CompoundTag nbt = ItemStackNbtCompat.getOrCreateTag(stack);
            // Checked every tick, so the random id is generated once and then left alone. setTag
            // runs only in the tick that adds the id.
            if (!nbt.hasUUID(ITEM_UUID_KEY)) {
                nbt.putUUID(ITEM_UUID_KEY, UUID.randomUUID());
                ItemStackNbtCompat.setTag(stack, nbt);
            }
        }
        super.inventoryTick(stack, level, entity, slotId, isSelected);
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level world, @NotNull Player player, @NotNull InteractionHand hand) {
        // Returns success with the stack unchanged and touches no state.
        ItemStack itemStack = player.getItemInHand(hand);
        return InteractionResultHolder.success(itemStack);
    }

    // Returns the nearest living entity along the player's line of sight, or the block hit if no entity is closer
    private HitResult rayTraceEntities(Player player, double range) {
        Level level = player.level();
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getViewVector(1.0F);
        // endPos lies range blocks along the view direction from the eyes. With range 200 and a
        // view vector of (0, 0, 1), it is 200 blocks ahead on z.
        Vec3 endPos = eyePos.add(lookVec.x * range, lookVec.y * range, lookVec.z * range);

        // Blocks are tested by collision shape and fluids are ignored, so the ray passes through
        // water.
        BlockHitResult blockHitResult = level.clip(new ClipContext(eyePos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Stays at Double.MAX_VALUE on a miss, so any entity hit can win. If no entity is found,
        // the MISS block result is what gets returned.
        double blockDistance = Double.MAX_VALUE;
        if (blockHitResult.getType() != HitResult.Type.MISS) {
            blockDistance = eyePos.distanceTo(blockHitResult.getLocation());
        }

        // Entities are scanned only on a ServerLevel. On any other level the block result is
        // returned as it is.
        if (level instanceof ServerLevel serverLevel) {
            EntityHitResult entityHitResult = null;
            double entityDistance = Double.MAX_VALUE;
            for (Entity entity : serverLevel.getAllEntities()) {
                // Compares squared distance between the entity's and the player's positions
                // against range squared; an entity exactly at range still counts. Any entity whose
                // isAlive is true qualifies, not only LivingEntity instances.
                if (entity != player && entity.isAlive() && !(entity.distanceToSqr(player) > range * range)) {
                    // Each box grows by 0.3 on every side, which widens small targets. clip gives
                    // the point where the ray enters the box.
                    AABB box = entity.getBoundingBox().inflate(0.3);
                    Optional<Vec3> hit = box.clip(eyePos, endPos);
                    if (hit.isPresent()) {
                        double distance = eyePos.distanceTo(hit.get());
                        // Keeps only the closest hit that is also strictly nearer than the block.
                        // With a wall at 30, an entity entered at 25 replaces any farther hit,
                        // while one entered at 35 is skipped.
                        if (distance < entityDistance && distance < blockDistance) {
                            entityDistance = distance;
                            entityHitResult = new EntityHitResult(entity, hit.get());
                        }
                    }
                }
            }
            if (entityHitResult != null && entityDistance < blockDistance) {
                return entityHitResult;
            }
        }
        return blockHitResult;
    }

    @Override
    public @NotNull InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player, @NotNull LivingEntity entity, @NotNull InteractionHand hand) {
        // Always PASS, so the staff takes no action of its own when used on a living entity.
        return InteractionResult.PASS;
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return super.hurtEnemy(stack, target, attacker);
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        return super.mineBlock(stack, level, state, pos, entity);
    }

    /**
     * Unlike inventoryTick, this writes an id on either side and for any caller. The first call on
     * a stack without an id modifies the stack, and later calls return that same id.
     */
    public static UUID getItemUUID(ItemStack stack) {
        CompoundTag nbt = ItemStackNbtCompat.getTag(stack);
        if (nbt != null && nbt.hasUUID(ITEM_UUID_KEY)) {
            return nbt.getUUID(ITEM_UUID_KEY);
        }

        CompoundTag newNbt = ItemStackNbtCompat.getOrCreateTag(stack);
        UUID uuid = UUID.randomUUID();
        newNbt.putUUID(ITEM_UUID_KEY, uuid);
        ItemStackNbtCompat.setTag(stack, newNbt);
        return uuid;
    }
}
