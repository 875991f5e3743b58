/*
 * Runs a horse that, on the server, creates a mounted archer rider once, seats it on itself and
 * adds it to the world, with riderSpawned recording that this happened. Saving writes that flag
 * and, while the rider is not dead, the rider's own data. Loading reads both, so a later spawn
 * restores the rider from that data instead of equipping a new one. A sneaking player with control
 * over the horse, or in creative mode, clears the flag and removes the passenger, and the next
 * tick spawns a replacement.
 */
package minelio.hundred_years_war.entity.entities.mounted;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_5132;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;
import minelio.hundred_years_war.utils.ServerRelationHelper;

public class MountedArcherHorseEntity extends HywHorseEntity implements NpcHorse, CavalryUnit, LightUnit {
    /**
     * While false, every server tick calls spawnRider; a failed creation leaves it false, so the
     * spawn is retried on the next tick.
     */
    private boolean riderSpawned = false; // 骑手是否已生成
    /**
     * Set only by saving or loading; a rider spawned while this holds data is restored from it
     * rather than given fresh equipment.
     */
    private class_2487 riderData = null; // 存储骑手的数据
    private MountedArcherRiderEntity rider;

    public MountedArcherHorseEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
    }

    public static class_5132.class_5133 createMountedArcherHorseAttributes() {
        return HywHorseEntity.createHorseAttributes();
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // 在服务端生成骑手
        if (!this.method_37908().field_9236 && !riderSpawned) {
            spawnRider();
        }
    }

    private void spawnRider() {
        rider = (MountedArcherRiderEntity) HywEntityRegistry.MOUNTED_ARCHER_RIDER.method_5883(this.method_37908());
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
    private void saveRiderData() {
        // If rider is still null, riderData is left untouched, so data read by loadRiderData
        // survives a save made before any rider exists.
        if (rider != null && rider.method_29504()) {
            // 骑手已死亡，不保留其数据
            riderData = null;
        } else if (rider != null) {
            riderData = new class_2487();
            rider.method_5652(riderData);
        }
    }

    // 加载骑手的数据
    private void loadRiderData(class_2487 compound) {
        if (compound.method_10545("RiderData")) {
            riderData = compound.method_10562("RiderData");
        }
    }

    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        // A loaded true keeps the tick from spawning another rider; getBoolean reads a missing key
        // as false.
        compound.method_10556("RiderSpawned", riderSpawned); // 保存状态标志
        // 保存骑手的数据
        saveRiderData();
        if (riderData != null) {
            compound.method_10566("RiderData", riderData);
        }
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        riderSpawned = compound.method_10577("RiderSpawned");
        // 加载骑手的数据
        loadRiderData(compound);
    }

    @Override
    protected class_1792 getScrollType() {
        class_1792 scrollType;
        // Levels 1 to 4 map to the four archer scrolls, e.g. level 3 gives
        // SCROLL_MOUNTED_ARCHER_2; any other level returns null.
        switch (this.getEquipmentLevel()) {
            case 1:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_ARCHER;
                break;
            case 2:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_ARCHER_1;
                break;
            case 3:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_ARCHER_2;
                break;
            case 4:
                scrollType = HywItemRegistry.SCROLL_MOUNTED_ARCHER_3;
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
        if (!this.method_37908().field_9236 && player.method_5715() && (ServerRelationHelper.hasControlOver(player, this) || player.method_7337())) {
            riderSpawned = false; // 重置骑手生成标志
            if (this.method_31483() != null) {
                this.method_31483().method_31472(); // 如果骑手存在，消灭骑手
            }
        }
        return super.method_5992(player, hand);
    }

    @Override
    public void method_5793(class_1297 passenger) {
        // The parent runs first, so the passenger is already detached when its target is cleared.
        super.method_5793(passenger);
        // 乘客离开时在服务端清空其目标
        if (!this.method_37908().method_8608() && passenger instanceof BaseCombatEntity) {
            ((BaseCombatEntity) passenger).setHywTarget(null);
        }
    }

    @Override
    protected String getEquipmentJsonPath() {
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        // E.g. a configured name default.json gives
        // hundred_years_war:hyw/npc/hyw_horse/default.json; the name is read again on every call.
        return "hundred_years_war:hyw/npc/hyw_horse/" + equipmentFile;
    }
}
