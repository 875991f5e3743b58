package minelio.hundred_years_war.item;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.NotNull;

/**
 * Each stack gets a random UUID under ITEM_UUID_KEY, so one staff can be told apart from another.
 */
public class CommandStaffItem extends class_1792 {
    public static final String TEAM_UUID_LIST_KEY = "TeamEntityUUIDs";
    private static final String ITEM_UUID_KEY = "ItemUUID";
    public static final String TARGET_BLOCK_POS_KEY = "TargetBlockPos";
    public static final String ATTACK_TARGET_ENTITY_KEY = "AttackTargetEntity";
    public static final String ATTACK_MOVE_BLOCK_POS_KEY = "AttackMoveBlockPos";

    private static final int PICK_DISTANCE = 200;

    public CommandStaffItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /**
     * The UUID is assigned only when field_9236 is false and only while a player carries the
     * stack. An existing id is never replaced.
     */
    @Override
    public void method_7888(class_1799 stack, class_1937 level, class_1297 entity, int slotId, boolean isSelected) {
        if (!level.field_9236 && entity instanceof class_1657) {
            class_2487 nbt = stack.method_7948();
            if (!nbt.method_25928(ITEM_UUID_KEY)) {
                nbt.method_25927(ITEM_UUID_KEY, UUID.randomUUID());
                stack.method_7980(nbt);
            }
        }
        super.method_7888(stack, level, entity, slotId, isSelected);
    }

    @Override
    public @NotNull class_1271<class_1799> method_7836(@NotNull class_1937 world, @NotNull class_1657 player, @NotNull class_1268 hand) {
        class_1799 itemStack = player.method_5998(hand);
        return class_1271.method_22427(itemStack);
    }

    // Returns the nearest living entity along the player's line of sight, or the block hit if no entity is closer
    private class_239 rayTraceEntities(class_1657 player, double range) {
        class_1937 level = player.method_37908();
        class_243 eyePos = player.method_33571();
        class_243 lookVec = player.method_5828(1.0F);
        class_243 endPos = eyePos.method_1031(lookVec.field_1352 * range, lookVec.field_1351 * range, lookVec.field_1350 * range);

        class_3965 blockHitResult = level.method_17742(new class_3959(eyePos, endPos, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        // Stays at MAX_VALUE when the block trace misses, so any entity hit along the ray then
        // wins.
        double blockDistance = Double.MAX_VALUE;
        if (blockHitResult.method_17783() != class_239.class_240.field_1333) {
            blockDistance = eyePos.method_1022(blockHitResult.method_17784());
        }

        // Entities are scanned only on a class_3218 level. On any other level the block result is
        // returned as it is.
        if (level instanceof class_3218 serverLevel) {
            class_3966 entityHitResult = null;
            double entityDistance = Double.MAX_VALUE;
            for (class_1297 entity : serverLevel.method_27909()) {
                // Compares squared distances to avoid a square root. For example, a range of 200
                // allows a squared distance of up to 40000.
                if (entity != player && entity.method_5805() && !(entity.method_5858(player) > range * range)) {
                    // Boxes are grown by 0.3 on every side, so slim targets are easier to hit.
                    class_238 box = entity.method_5829().method_1014(0.3);
                    Optional<class_243> hit = box.method_992(eyePos, endPos);
                    if (hit.isPresent()) {
                        double distance = eyePos.method_1022(hit.get());
                        // Keeps the closest hit that is also nearer than the block hit, so
                        // entities behind a wall are ignored.
                        if (distance < entityDistance && distance < blockDistance) {
                            entityDistance = distance;
                            entityHitResult = new class_3966(entity, hit.get());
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
    public @NotNull class_1269 method_7847(@NotNull class_1799 stack, @NotNull class_1657 player, @NotNull class_1309 entity, @NotNull class_1268 hand) {
        return class_1269.field_5811;
    }

    @Override
    public boolean method_7873(class_1799 stack, class_1309 target, class_1309 attacker) {
        return super.method_7873(stack, target, attacker);
    }

    @Override
    public boolean method_7879(class_1799 stack, class_1937 level, class_2680 state, class_2338 pos, class_1309 entity) {
        return super.method_7879(stack, level, state, pos, entity);
    }

    /**
     * Returns the stored id. If none exists yet, it creates one and writes it into the stack, so
     * later calls on the same stack get the same value.
     */
    public static UUID getItemUUID(class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        if (nbt != null && nbt.method_25928(ITEM_UUID_KEY)) {
            return nbt.method_25926(ITEM_UUID_KEY);
        }

        class_2487 newNbt = stack.method_7948();
        UUID uuid = UUID.randomUUID();
        newNbt.method_25927(ITEM_UUID_KEY, uuid);
        stack.method_7980(newNbt);
        return uuid;
    }
}
