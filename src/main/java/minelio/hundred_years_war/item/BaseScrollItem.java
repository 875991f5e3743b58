/*
 * Scroll item that, when used on a block on the server, spawns a combat unit of a fixed entity
 * type beside the clicked block. Use takes one of three routes. A scroll holding saved entity data
 * recreates that unit for the user and is consumed outside creative. A survival user without the
 * checked ability flag gets a new unit tied to their UUID, with the scroll's equipment level, and
 * loses one scroll. Anyone else gets an unowned unit and keeps the scroll. Each route picks a cell
 * with getSafeSpawnPosition, emits particles, spawns the entity and then sets its home position.
 */
package minelio.hundred_years_war.item;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.utils.BaseCombatSupport;

/**
 * 基础卷轴类
 */
public class BaseScrollItem<T extends class_1309> extends class_1792 {
    private int equipmentLevel = 1;
    /**
     * Entity type created on every use; only instances implementing BaseCombatSupport are ever
     * spawned.
     */
    private final class_1299<T> entityType;

    public BaseScrollItem(class_1792.class_1793 properties, class_1299<T> entityType, int equipmentLevel) {
        super(properties);
        this.entityType = entityType;
        this.equipmentLevel = equipmentLevel;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 flag) {
        super.method_7851(stack, world, tooltip, flag);

        // 添加描述文本
        String itemName = method_7866(stack);
        // The lookup key is the stack's translation key followed by a fixed suffix.
        String descriptionKey = itemName + ".description";

        // 创建可翻译文本组件
        class_2561 description = class_2561.method_43471(descriptionKey);

        // 只有当翻译键不存在时才不显示
        if (!description.getString().equals(descriptionKey)) {
            tooltip.add(description);
        }
    }

    @Override
    @NotNull
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // A sneaking use passes without acting.
        if (player.method_5715()) {
            return class_1271.method_22430(stack);
        } else {
            if (world.field_9236) {
                // The client only swings the arm; all spawning and stack changes happen on the
                // server.
                player.method_23667(hand, true);
            }
            if (!world.field_9236) {
                // Only a block hit continues; any other result falls through to the final pass.
                class_3965 hitResult = method_7872(world, player, class_3959.class_242.field_1348);
                if (hitResult.method_17783() == class_239.class_240.field_1332) {
                    // 检查是否有存储的实体数据
                    class_2487 entityData = getEntityDataFromItem(stack);

                    if (method_7886(stack)) {
                        // 有实体数据时，生成保存的实体

                        T entity = entityType.method_5883(world);

                        if (entity instanceof BaseCombatSupport baseCombatSupport) {
                            // 将保存的数据应用到实体
                            entity.method_5749(entityData);
                            baseCombatSupport.method_6732(player.method_5667());
                            class_2338 pos = getSafeSpawnPosition(world, hitResult.method_17777(), player);
                            // Adding 0.5 on X and Z centres the unit on the block; its facing
                            // copies the player's yaw and pitch.
                            entity.method_5808(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D, player.method_36454(), player.method_36455());
                            spawnParticles(world, entity.method_23317(), entity.method_23318(), entity.method_23321());

                            // 在服务器世界生成实体
                            world.method_8649(entity);
                            // Home is set after spawning and uses the chosen cell, not the clicked
                            // block.
                            baseCombatSupport.setHomePosition(pos);

                            // 如果不是创造模式，消耗1个卷轴
                            if (!player.method_7337()) {
                                stack.method_7934(1);
                            }

                            return class_1271.method_29237(stack, world.method_8608());
                        }
                    } else {
                        // 没有实体数据时，生成默认实体
                        // 检查玩家是否为创造模式或者命令模式开启
                        if (!player.method_7337() && !player.method_31549().field_7477) {
                            // 生存模式且命令模式未开启：生成具有阵营的单位
                            T entity = entityType.method_5883(world);

                            if (entity instanceof BaseCombatSupport baseCombatSupport) {
                                class_2338 pos = hitResult.method_17777();

                                // 设置阵营信息
                                baseCombatSupport.method_6732(player.method_5667());

                                baseCombatSupport.setEquipment(getEquipmentLevel());

                                class_2338 pos2 = getSafeSpawnPosition(world, pos, player);
                                entity.method_5808(pos2.method_10263() + 0.5D, pos2.method_10264(), pos2.method_10260() + 0.5D, player.method_36454(), player.method_36455());
                                spawnParticles(world, entity.method_23317(), entity.method_23318(), entity.method_23321());

                                world.method_8649(entity);
                                baseCombatSupport.setHomePosition(pos2);

                                // The consumption is unconditional because this branch already
                                // excludes creative players.
                                stack.method_7934(1);

                                return class_1271.method_29237(stack, world.method_8608());
                            }
                        } else {
                            // 创造模式或命令模式开启：生成无阵营单位
                            T entity = entityType.method_5883(world);

                            if (entity instanceof BaseCombatSupport baseCombatSupport) {
                                class_2338 pos = hitResult.method_17777();

                                // 不设置阵营信息，保持无阵营状态
                                baseCombatSupport.method_6732(null);

                                baseCombatSupport.setEquipment(getEquipmentLevel());

                                class_2338 pos2 = getSafeSpawnPosition(world, pos, player);
                                entity.method_5808(pos2.method_10263() + 0.5D, pos2.method_10264(), pos2.method_10260() + 0.5D, player.method_36454(), player.method_36455());
                                spawnParticles(world, entity.method_23317(), entity.method_23318(), entity.method_23321());

                                world.method_8649(entity);
                                baseCombatSupport.setHomePosition(pos2);

                                return class_1271.method_29237(stack, world.method_8608());
                            }
                        }
                    }
                }
            }
            // Reached on the client, on a non-block hit, or when the created entity is not a
            // BaseCombatSupport; the stack is unchanged.
            return class_1271.method_22430(stack);
        }
    }

    /**
     * 将实体数据保存到卷轴物品的NBT中
     */
    public void saveEntityDataToItem(class_1799 stack, class_2487 entityData) {
        // Writing under "EntityData" replaces any unit saved earlier.
        stack.method_7948().method_10566("EntityData", entityData);
    }

    /**
     * 从卷轴物品的NBT中读取实体数据
     */
    public class_2487 getEntityDataFromItem(class_1799 stack) {
        return stack.method_7948().method_10562("EntityData");
    }

    /**
     * 检查卷轴是否包含潜在的实体数据
     */
    public boolean method_7886(class_1799 stack) {
        class_2487 tag = stack.method_7969();

        // A missing tag and a missing key both mean no saved unit; the value's type is not
        // checked.
        return tag != null && tag.method_10545("EntityData");
    }

    public int getEquipmentLevel() {
        return equipmentLevel;
    }

    public void setEquipmentLevel(int equipmentLevel) {
        this.equipmentLevel = equipmentLevel;
    }

    // 生成粒子
    private void spawnParticles(class_1937 world, double x, double y, double z) {
        // 40 single-particle calls, each with its own random spread: X and Z from −0.5 to 0.5 and
        // Y from 0.5 to 1.0, around a point half a block above the unit. Non-server worlds emit
        // nothing.
        int particleCount = 40;

        if (world instanceof class_3218) {
            class_3218 serverLevel = (class_3218) world;

            for (int i = 0; i < particleCount; i++) {
                double offsetX = (world.field_9229.method_43058() - 0.5) * 1.0;
                double offsetY = world.field_9229.method_43058() * 0.5 + 0.5;
                double offsetZ = (world.field_9229.method_43058() - 0.5) * 1.0;

                serverLevel.method_14199(
                    class_2398.field_11204,
                    x,
                    y + 0.5,
                    z,
                    1,
                    offsetX,
                    offsetY,
                    offsetZ,
                    0.0
                );
            }
        }
    }

    // 获取实体类型
    public class_1299<T> getEntityType() {
        return entityType;
    }

    // 获取安全的生成位置
    private class_2338 getSafeSpawnPosition(class_1937 world, class_2338 hitPos, class_1657 player) {
        // 初始位置为点击处方块的正上方
        class_2338 initialPos = hitPos.method_10084();

        // 检查初始位置是否安全
        if (isSafePosition(world, initialPos)) {
            return initialPos;
        }

        // 如果初始位置不安全，根据玩家朝向向前搜索安全位置
        double yaw = Math.toRadians(player.method_36454());
        // Facing is rounded to a unit step: yaw 0 gives (0, +1) on X/Z, yaw 90 gives (−1, 0) and
        // yaw 45 gives (−1, +1), so diagonal facings step diagonally.
        int xOffset = (int) Math.round(-Math.sin(yaw));
        int zOffset = (int) Math.round(Math.cos(yaw));

        // 向前搜索1-3格的位置
        for (int distance = 1; distance <= 3; distance++) {
            class_2338 searchPos = hitPos.method_10069(xOffset * distance, 0, zOffset * distance);

            // 在每个水平位置上向上检查0-2格
            for (int y = 0; y <= 2; y++) {
                class_2338 checkPos = searchPos.method_10086(y);

                if (isSafePosition(world, checkPos)) {
                    return checkPos;
                }
            }
        }

        // 如果仍然找不到安全位置，返回玩家所在的方块位置
        return player.method_24515();
    }

    // 检查位置是否安全
    private boolean isSafePosition(class_1937 world, class_2338 pos) {
        // 检查要生成实体的方块和头顶的方块是否为空气方块（即无碰撞）
        return world.method_8320(pos).method_26215() && world.method_8320(pos.method_10084()).method_26215();
    }
}
