/*
 * Runs a living horse that, on the server, spawns a rider through an overridable factory, seats it
 * and keeps the rider's data across saves with a riderSpawned flag. A sneaking player with control
 * over the horse, or in creative mode, using the main hand instead packs horse and rider into a
 * scroll item. That step finds the live rider passenger and writes its data and the horse's into
 * the scroll's EntityData. It then gives the scroll to the player and removes both entities with a
 * burst of particles. Subclasses change the rider type through createRiderEntity and the scroll
 * items through getScrollType.
 */
package minelio.hundred_years_war.entity.entities.mounted;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_5132;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;
import minelio.hundred_years_war.utils.ServerRelationHelper;

public class MountedLancerHorseEntity extends HywHorseEntity implements NpcHorse, CavalryUnit, HeavyUnit {
    protected boolean riderSpawned = false; // 骑手是否已生成
    protected class_2487 riderData = null; // 存储骑手的数据
    protected BaseCombatEntity rider;

    public MountedLancerHorseEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
    }

    public static class_5132.class_5133 createMountedLancerHorseAttributes() {
        return HywHorseEntity.createHorseAttributes();
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // 在服务端生成骑手
        if (!this.method_37908().field_9236 && !riderSpawned && this.method_5805()) {
            spawnRider();
        }
    }

    /**
     * Used both to spawn the rider and, in the interaction, as a template whose class decides
     * which passenger counts as the rider. Subclasses override it to change the rider type for
     * both uses.
     */
    protected BaseCombatEntity createRiderEntity() {
        return (BaseCombatEntity) HywEntityRegistry.MOUNTED_LANCER_RIDER.method_5883(this.method_37908());
    }

    protected void spawnRider() {
        rider = createRiderEntity();
        if (rider != null) {
            if (riderData != null) {
                // 加载骑手的状态
                rider.method_5749(riderData);
            } else {
                rider.setEquipment(this.getEquipmentLevel()); // 设置骑手的装备等级
            }

            rider.setOwnerUUID(this.getOwnerUUID()); // 设置骑手的主人UUID为马匹的主人UUID

            // 假设座位在实体的正中间
            rider.method_5814(this.method_23317(), this.method_23318(), this.method_23321());
            rider.method_5873(this, true);
            this.method_37908().method_8649(rider);

            // 标记骑手已生成
            riderSpawned = true;
        }
    }

    // 保存骑手的数据
    protected void saveRiderData() {
        // A rider that is null or not alive clears riderData. A save made while rider is unset,
        // for example right after a load with the flag true, therefore drops the stored rider
        // data.
        if (rider != null && rider.method_5805()) {
            riderData = new class_2487();
            rider.method_5652(riderData);
        } else {
            riderData = null;
        }
    }

    // 加载骑手的数据
    protected void loadRiderData(class_2487 compound) {
        if (compound.method_10545("RiderData")) {
            riderData = compound.method_10562("RiderData");
        }
    }

    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        saveRiderData();
        compound.method_10556("RiderSpawned", riderSpawned); // 保存状态标志
        if (riderData != null) {
            compound.method_10566("RiderData", riderData);
        }
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        loadRiderData(compound);
        riderSpawned = compound.method_10577("RiderSpawned");
    }

    @Override
    protected class_1792 getScrollType() {
        class_1792 scrollType;
        switch (this.getEquipmentLevel()) {
            case 1:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_LANCER;
                break;
            case 2:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_LANCER_1;
                break;
            case 3:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_LANCER_2;
                break;
            case 4:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_LANCER_3;
                break;
            default:
                scrollType = null;
                break;
        }
        return scrollType;
    }

    @Override
    public @NotNull class_1269 method_5992(class_1657 player, class_1268 hand) {
        // 检查潜行交互
        if (!this.method_37908().field_9236 && player.method_5715() && hand == class_1268.field_5808 &&
                (ServerRelationHelper.hasControlOver(player, this) || player.method_7337())) { // 只处理主手的交互

            class_1792 scrollItemType = getScrollType(); // 获取对应的 scroll 的 Item 类型
            // Levels outside 1 to 4 have no scroll. The click then returns without despawning
            // anything, and the parent handler is not called either.
            if (scrollItemType == null) {
                return class_1269.field_5811; // 如果没有对应的 scroll，不处理交互
            }

            // 创建 scroll 物品栈
            class_1799 scrollItemStack = new class_1799(scrollItemType);

            // 保存当前实体（包括骑手）的数据到 scroll 的 NBT 中
            class_2487 entityDataForScroll = new class_2487();

            // 获取实际的乘客（可能不是 riderData 中的那个）
            class_1297 actualRiderPassenger = null;
            // A fresh template is built per passenger only to read its class and is never added to
            // the world. isInstance also accepts subclasses of that class, and dead passengers are
            // skipped.
            for (class_1297 passenger : this.method_5685()) {
                BaseCombatEntity templateRider = createRiderEntity();
                // 检查乘客是否是我们期望的骑兵类型，并且是否存活
                if (templateRider != null && templateRider.getClass().isInstance(passenger) && passenger.method_5805()) {
                    actualRiderPassenger = passenger;
                    break; // 找到一个存活的，就退出循环
                }
            }

            // 更新 this.riderData，使其与实际乘客状态同步
            if (actualRiderPassenger instanceof BaseCombatEntity) {
                this.riderData = new class_2487(); // 创建一个新的 CompoundTag 用于保存乘客数据
                ((BaseCombatEntity) actualRiderPassenger).method_5652(this.riderData); // 保存乘客数据到 this.riderData

                // 如果这是一个新的乘客实例，更新 this.rider 引用
                if (this.rider != actualRiderPassenger) {
                    this.rider = (BaseCombatEntity) actualRiderPassenger;
                    this.riderSpawned = true; // 标记骑手已生成
                }
            } else {
                // 如果没有找到有效的骑兵乘客，则清空骑手相关数据
                this.riderData = null;
                this.rider = null;
                this.riderSpawned = false;
            }

            // 将马的数据（基于更新后的 riderData）保存到 scroll 的 NBT 中
            this.method_5652(entityDataForScroll);
            // Without this key, reading the data back through method_5749 gives false, so the next
            // tick spawns the rider and restores it from RiderData.
            entityDataForScroll.method_10551("RiderSpawned");      // 移除 riderSpawned 标志

            // 将保存的实体数据存储在 scroll 的 NBT 中
            scrollItemStack.method_7948().method_10566("EntityData", entityDataForScroll);

            // 将 scroll 添加到玩家的背包中（如果背包已满则掉落）
            if (!player.method_31548().method_7394(scrollItemStack)) {
                player.method_7328(scrollItemStack, false);
            }

            // 消灭骑手（如果它存在且存活）
            if (actualRiderPassenger != null) {
                // Rider and horse are removed only after the scroll holds their data.
                actualRiderPassenger.method_31472();
            }

            // 生成消失粒子效果
            spawnDespawnParticles();

            // 消灭自身（马）
            this.method_31472();

            // 返回成功，表示已处理交互
            return class_1269.field_5812;
        }

        // 如果不是潜行右键或主手交互，调用父类的处理
        return super.method_5992(player, hand);
    }

    protected void spawnDespawnParticles() {
        // Does nothing on the client or when the world is not a server world.
        if (!this.method_37908().field_9236 && this.method_37908() instanceof class_3218 serverLevel) {
            // Each of the 40 iterations sends one particle from 0.5 above the horse's position
            // with a new random spread. x and z fall in [-0.5, 0.5) and y in [0.5, 1.0); e.g. a
            // random value of 0.25 gives offsetX -0.25 and offsetY 0.625.
            int particleCount = 40; // 调整粒子数量
            for (int i = 0; i < particleCount; ++i) {
                // 调整粒子扩散范围和初始方向
                double offsetX = (this.method_37908().field_9229.method_43058() - 0.5D) * 1.0D;
                double offsetY = this.method_37908().field_9229.method_43058() * 0.5D + 0.5D;
                double offsetZ = (this.method_37908().field_9229.method_43058() - 0.5D) * 1.0D;

                serverLevel.method_14199(class_2398.field_11204,
                        this.method_23317(), this.method_23318() + 0.5D, this.method_23321(),
                        1, // 粒子数量
                        offsetX, offsetY, offsetZ, // 扩散范围
                        0.0D); // 速度
            }
        }
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The same path is used at every lancer level; only the configured file name varies.
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/hyw_horse/" + equipmentFile;
    }
}
