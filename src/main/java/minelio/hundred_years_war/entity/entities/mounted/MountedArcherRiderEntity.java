/*
 * An archer unit that spawns, rides and tracks its own horse, and can be packed with that horse
 * into a scroll item. When method_5749 finds SavedHorseData, it requests a rebuild, and the next
 * server tick in method_5773 calls spawnHorse to recreate the horse from that tag. Otherwise, a
 * tick with no horse spawned and no vehicle creates a fresh horse, and a tick with horseSpawned
 * but no reference searches nearby for horseUUID and remounts. The player interaction in
 * method_5992 leads to handleScrollConversion, which stores rider and horse data in the scroll and
 * removes both. Dying also ends the horse, and any hit on the rider first reaches the horse with
 * zero damage.
 */
package minelio.hundred_years_war.entity.entities.mounted;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1400;
import net.minecraft.class_1496;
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
import minelio.hundred_years_war.entity.entities.ArcherEntity;
import minelio.hundred_years_war.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.item.BaseScrollItem;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class MountedArcherRiderEntity extends ArcherEntity implements CavalryUnit, LightUnit, CounterLight {
    /**
     * mountedHorse is the live reference and is never saved; horseUUID lets a loaded rider find
     * its horse again. savedHorseData holds horse NBT until spawnHorse applies it, and
     * needsHorseSpawn asks the next server tick to do so.
     */
    private boolean horseSpawned = false;
    private class_1496 mountedHorse;
    private UUID horseUUID;
    private class_2487 savedHorseData;
    private boolean needsHorseSpawn = false;

    public MountedArcherRiderEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
    }

    public static class_5132.class_5133 createMountedArcherRiderAttributes() {
        // Uses the plain archer attribute set unchanged.
        return ArcherEntity.createArcherAttributes();
    }

    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        // The flag is always written, while the UUID and horse tag are written only when present;
        // method_5749 checks each key before reading it.
        compound.method_10556("HorseSpawned", horseSpawned);
        if (horseUUID != null) {
            compound.method_25927("HorseUUID", horseUUID);
        }
        if (savedHorseData != null) {
            compound.method_10566("SavedHorseData", savedHorseData);
        }
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        horseSpawned = compound.method_10577("HorseSpawned");
        if (compound.method_25928("HorseUUID")) {
            horseUUID = compound.method_25926("HorseUUID");
        }
        if (compound.method_10545("SavedHorseData")) {
            // A stored horse tag overrides the flag: horseSpawned is forced to false and
            // needsHorseSpawn to true, so the horse is rebuilt from this tag instead of being
            // searched for by UUID.
            savedHorseData = compound.method_10562("SavedHorseData");
            needsHorseSpawn = true;
            horseSpawned = false;
        }
    }

    @Override
    public class_1792 getScrollType() {
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER;
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_1;
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_2;
            case 4 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_3;
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Runs the archer level-up first, then adds 0.1 to RANGED_ATTACK_DAMAGE if the entity has
        // it.
        super.increaseStatsOnLevelUp();

        class_1324 rangedAttackDamage = this.method_5996(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            rangedAttackDamage.method_6192(rangedAttackDamage.method_6201() + 0.1);
        }
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Both branches run only when field_9236 is false and method_5805 is true. The else-if
        // spawns a fresh horse only when none has been spawned and method_5765 is false, so a
        // rider already on a vehicle gets no new horse.
        if (!this.method_37908().field_9236 && needsHorseSpawn && this.method_5805()) {
            spawnHorse();
            // The flag is cleared after one attempt whatever the outcome; savedHorseData is nulled
            // only on success, so a later fresh spawn can still use it.
            needsHorseSpawn = false;
        } else if (!this.method_37908().field_9236 && !horseSpawned && this.method_5805() && !this.method_5765()) {
            spawnHorse();
        }
        // Reattach to the saved horse after a reload
        if (!this.method_37908().field_9236 && horseSpawned && mountedHorse == null && horseUUID != null) {
            // Scans class_1496 entities in the bounding box expanded by 10.0 and matches them by
            // UUID; a horse outside that box is not found, and the scan repeats every tick until
            // one matches.
            for (class_1297 entity : this.method_37908().method_18467(class_1496.class,
                    this.method_5829().method_1014(10.0))) {
                if (entity.method_5667().equals(horseUUID)) {
                    mountedHorse = (class_1496) entity;
                    if (!this.method_5765()) {
                        // Mounts only when method_5765 is false, so an existing vehicle is kept.
                        this.method_5873(mountedHorse, true);
                    }
                    break;
                }
            }
        }
    }

    private void spawnHorse() {
        // The horse is positioned and linked to its rider before savedHorseData is read into it.
        // It is positioned again afterwards so it appears at the rider, and it is added to the
        // world before method_5873 mounts the rider on it.
        mountedHorse = createHorseEntity();
        if (mountedHorse != null) {
            mountedHorse.method_5814(this.method_23317(), this.method_23318(), this.method_23321());
            if (mountedHorse instanceof BaseCombatSupport support) {
                support.method_6732(this.method_6139());
            }
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }
            if (savedHorseData != null) {
                try {
                    mountedHorse.method_5749(savedHorseData);
                    mountedHorse.method_5814(this.method_23317(), this.method_23318(), this.method_23321());
                    // Cleared only on success; if an exception occurs, the message goes to stderr,
                    // the tag is kept, and the horse is still added and mounted.
                    savedHorseData = null;
                } catch (Exception e) {
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                }
            } else if (mountedHorse instanceof BaseCombatSupport support) {
                // Only fresh horses, with no saved tag, get setEquipment with the rider's
                // equipment level; restored horses skip this.
                support.setEquipment(this.getEquipmentLevel());
            }
            this.method_37908().method_8649(mountedHorse);
            this.method_5873(mountedHorse, true);
            horseSpawned = true;
            // The UUID is copied from the new horse so a later load can find it again.
            horseUUID = mountedHorse.method_5667();
        }
    }

    protected HywHorseEntity createHorseEntity() {
        // The cast assumes HORSE.method_5883 produces a HywHorseEntity or null.
        return (HywHorseEntity) HywEntityRegistry.HORSE.method_5883(this.method_37908());
    }

    @Override
    @NotNull
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        // Any call where method_5715 is false or the hand is not field_5808 falls through to the
        // archer's handling.
        if (!player.method_5715() || hand != class_1268.field_5808) {
            return super.method_5992(player, hand);
        }

        // Conversion needs the recall config option or player.method_7337(), plus an equipment
        // level of 1 to 4; otherwise field_5811 is returned and nothing changes.
        if (!(ServerModConfig.INSTANCE.isAllowSoldierRecall() || player.method_7337()) || getScrollType() == null) {
            return class_1269.field_5811;
        }

        return handleScrollConversion(player);
    }

    private class_1269 handleScrollConversion(class_1657 player) {
        // The horse is handled first: the rider dismounts via method_5848 and is unlinked, then
        // the horse's NBT goes into SavedHorseData and the horse is removed. The rider's own data
        // is written into the same compound afterwards, so loading that tag later rebuilds the
        // horse through method_5749.
        class_1799 stack = new class_1799(getScrollType());
        class_2487 entityData = new class_2487();
        if (mountedHorse != null && mountedHorse.method_5805()) {
            class_2487 horseData = new class_2487();
            this.method_5848();
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            mountedHorse.method_5647(horseData);
            entityData.method_10566("SavedHorseData", horseData);
            mountedHorse.method_31472();
            mountedHorse = null;
        }
        this.method_5647(entityData);
        // The cast relies on every scroll returned by getScrollType being a BaseScrollItem.
        BaseScrollItem scrollItem = (BaseScrollItem) stack.method_7909();
        scrollItem.saveEntityDataToItem(stack, entityData);
        // If method_7394 returns false, the stack is passed to method_7328 instead.
        if (!player.method_31548().method_7394(stack)) {
            player.method_7328(stack, false);
        }
        spawnDespawnParticles();
        this.method_31472();
        return class_1269.field_5812;
    }

    private void spawnDespawnParticles() {
        // Emits 40 particles at the rider's position raised by 0.5, each with count 1 and random
        // offsets: x and z in [-0.5, 0.5) and y in [0.5, 1.0). Nothing is emitted unless the world
        // is a class_3218.
        int particleCount = 40;
        if (this.method_37908() instanceof class_3218 serverLevel) {
            for (int i = 0; i < particleCount; i++) {
                double offsetX = (this.method_37908().field_9229.method_43058() - 0.5) * 1.0;
                double offsetY = this.method_37908().field_9229.method_43058() * 0.5 + 0.5;
                double offsetZ = (this.method_37908().field_9229.method_43058() - 0.5) * 1.0;
                serverLevel.method_14199(class_2398.field_11204,
                        this.method_23317(), this.method_23318() + 0.5, this.method_23321(),
                        1, offsetX, offsetY, offsetZ, 0.0);
            }
        }
    }

    @Override
    public void addTargetSelector() {
        // A single target selector at priority 1 filters every candidate through isValidTarget;
        // the values 10, true and false are passed straight to class_1400.
        Predicate<class_1309> unifiedPredicate = this::isValidTarget;
        this.field_6185.method_6277(1, new class_1400<>(this, class_1309.class, 10, true, false,
                unifiedPredicate));
    }

    @Override
    protected String getEquipmentJsonPath() {
        // Reads from the archer's equipment directory, with the file name taken from the current
        // server config.
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/archer/" + equipmentFile;
    }

    @Override
    public double getLightDamageModifier() {
        // Against light targets the multiplier is 1.2; against heavy targets it is 0.6.
        return 1.2;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.6;
    }

    @Override
    public void method_6078(class_1282 damageSource) {
        // A still-living horse gets method_5768 before the rider's own death handling runs.
        if (mountedHorse != null && mountedHorse.method_5805()) {
            mountedHorse.method_5768();
        }
        super.method_6078(damageSource);
    }

    @Override
    public float getRotationLimit() {
        return 30.0F;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (mountedHorse != null && mountedHorse.method_5805()) {
            // The horse receives the same source with an amount of 0.0 and its result is ignored;
            // the rider then takes the full amount.
            mountedHorse.method_5643(source, 0.0F);
        }
        return super.method_5643(source, amount);
    }

    @Override
    public double getArrivalThreshold() {
        return 2.0;
    }
}
