/*
 * A mounted archer NPC that owns, tracks and persists its own horse. Each server tick it counts
 * down the horse-toggle cooldown, sets movement speed from the horse mode, and spawns a horse when
 * one is pending from saved data or none has been spawned yet. If only the horse's UUID is known,
 * as after a reload, it finds that horse within 10 blocks and mounts it. Saving writes the horse
 * flags, UUID and any pending horse NBT, and reading that NBT schedules a fresh spawn. Scroll
 * conversion stores the horse's NBT under the same "SavedHorseData" key, then discards both
 * entities. Damage to the rider is mirrored onto the living horse.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.HorseModeAction;
import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywNearestAttackableTargetGoal;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * 骑兵弓箭手实体类
 */
public class MountedArcherRiderEntity extends ArcherEntity implements CavalryUnit, LightUnit, CounterLight,
        CavalryMountToggleable, TemplateVehicleAware {
    /**
     * Fed into HywAttributes.ATTACK_REACH and matches the 80-block FOLLOW_RANGE, so the archer can
     * reach anything it can track.
     */
    private static final float ATTACK_REACH = 80.0f;
    private static final float MOVEMENT_SPEED = 0.3f; // 骑兵高速移动
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.0f;

    // 坐骑相关字段
    private boolean horseSpawned = false;
    /**
     * Live reference to the current mount. It is null after a load until tick re-finds the horse
     * by horseUUID, and it is null again after dismissal, death or scroll conversion.
     */
    private AbstractHorse mountedHorse;
    private UUID horseUUID;  // 保存坐骑UUID以便重新连接
    /**
     * Server-side horse mode, true by default. The client ignores this field and infers the mode
     * from isPassenger in isHorseEnabled.
     */
    private boolean horseEnabled = true;
    /**
     * Set to 600 by setHorseEnabled and decremented once per tick until it reaches 0. On the
     * client it is written only through setClientHorseToggleCooldownTicks.
     */
    private int horseToggleCooldownTicks = 0;
    /**
     * Created in initCustomActions and kept in sync with isHorseEnabled on every getActions call.
     */
    private HorseModeAction horseModeAction;
    private CompoundTag savedHorseData;  // 保存坐骑数据以在重新生成时恢复
    /**
     * Set only when loaded data carries saved horse NBT. The first spawn branch in tick acts on it
     * even if the rider is already a passenger.
     */
    private boolean needsHorseSpawn = false;  // 标记是否需要重新生成坐骑

    public MountedArcherRiderEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Base attributes: 30 health, no armor, speed 0.3 (the mounted value tick re-applies) and 2.0
     * ranged damage, which increaseStatsOnLevelUp raises.
     */
    public static AttributeSupplier.Builder createMountedArcherRiderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    // 克制轻装：对轻装单位的伤害倍率
    @Override
    public double getLightDamageModifier() {
        return 1.2;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.8;
    }

    /**
     * With a bow-like or crossbow-like main-hand item while on a horse, the rider opts out of
     * turning toward its target. In every other case the ArcherEntity rule decides.
     */
    @Override
    public boolean shouldFaceCombatTarget(@Nullable LivingEntity target) {
        if (isRangedWeaponEquipped() && getVehicle() instanceof AbstractHorse) {
            return false;
        }
        return super.shouldFaceCombatTarget(target);
    }

    /**
     * Same condition as shouldFaceCombatTarget: a ranged archer on a horse does not make the horse
     * match its facing.
     */
    @Override
    protected boolean shouldMountedHorseMatchRiderFacing(@Nullable LivingEntity target) {
        if (isRangedWeaponEquipped() && getVehicle() instanceof AbstractHorse) {
            return false;
        }
        return super.shouldMountedHorseMatchRiderFacing(target);
    }

    /**
     * Only the main hand is checked, so a bow held in the offhand does not count.
     */
    private boolean isRangedWeaponEquipped() {
        ItemStack mainHandItem = getMainHandItem();
        return WeaponTypeHelper.isBowLikeWeapon(mainHandItem) || WeaponTypeHelper.isCrossbowLikeWeapon(mainHandItem);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The key names here must match those read back in readAdditionalSaveData.
        compound.putBoolean("HorseSpawned", horseSpawned);
        compound.putBoolean("HorseEnabled", horseEnabled);
        compound.putInt("HorseToggleCooldown", horseToggleCooldownTicks);
        if (horseUUID != null) {
            compound.putUUID("HorseUUID", horseUUID);
        }
        // 保存坐骑数据
        if (savedHorseData != null) {
            compound.put("SavedHorseData", savedHorseData);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.horseSpawned = compound.getBoolean("HorseSpawned");
        // A save that lacks the key reads as enabled, not as getBoolean's default of false.
        this.horseEnabled = !compound.contains("HorseEnabled") || compound.getBoolean("HorseEnabled");
        this.horseToggleCooldownTicks = compound.getInt("HorseToggleCooldown");
        // The stored UUID is kept for the reattach search in tick and is only overwritten when the
        // key exists.
        if (compound.hasUUID("HorseUUID")) {
            this.horseUUID = compound.getUUID("HorseUUID");
        }
        // 恢复坐骑数据
        if (compound.contains("SavedHorseData")) {
            this.savedHorseData = compound.getCompound("SavedHorseData");
            // Pending data forces tick to spawn a new horse and restore this NBT into it. Clearing
            // horseSpawned also stops the UUID reattach loop from binding an old horse first.
            this.needsHorseSpawn = true;
            this.horseSpawned = false;  // 重置状态，以便在下一个tick生成坐骑
        }
    }

    @Override
    public Item getScrollType() {
        // Equipment levels 0 to 3 map to their own scroll. Any other level gives null, which makes
        // canConvertToScroll return false.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER.get();
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_1.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_2.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_3.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();
        // 骑兵弓箭手升级效果保持远程攻击力提升
        AttributeInstance rangedAttackDamage = getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Adds 0.1 ranged damage per level-up on top of the parent's gains. For example, a
            // base of 2.0 becomes 2.3 after three level-ups, if nothing else changes it.
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1);
        }
    }

    @Override
    public void tick() {
        super.tick();

        // 更新冷却时间
        if (horseToggleCooldownTicks > 0) {
            horseToggleCooldownTicks--;
        }

        // 更新移动速度基于horse状态
        if (!level().isClientSide) {
            // Re-applied every server tick: 0.3 while horse mode is on and 0.28 while it is off.
            // This overwrites any other change to the base speed.
            setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled ? MOVEMENT_SPEED : 0.28);
        }

        // 检查并生成坐骑
        if (!level().isClientSide && horseEnabled && needsHorseSpawn && isAlive()) {
            // needsHorseSpawn is cleared after this single attempt, whatever spawnHorse achieved.
            spawnHorse();
            needsHorseSpawn = false;
        } else if (!level().isClientSide && horseEnabled && !horseSpawned && isAlive() && !isPassenger()) {
            // 正常的坐骑生成逻辑
            spawnHorse();
        }

        // 尝试抓住现有坐骑
        if (!level().isClientSide && horseEnabled && horseSpawned && mountedHorse == null && horseUUID != null) {
            // Searches horses in the bounding box inflated by 10 blocks on each side. A horse
            // farther away is not found, and the search runs again on the next tick.
            for (Entity entity : level().getEntitiesOfClass(AbstractHorse.class,
                    getBoundingBox().inflate(10.0))) {
                if (entity.getUUID().equals(horseUUID)) {
                    mountedHorse = (AbstractHorse) entity;
                    ensureHorseSaddled(mountedHorse);
                    // The rider only mounts when it is not already riding, so an existing vehicle
                    // is kept.
                    if (!isPassenger()) {
                        startRiding(mountedHorse, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds the horse at the rider's position, copies the owner and links the rider. It then
     * restores saved NBT or, if there is none, applies the rider's equipment level, saddles the
     * horse, adds it to the level and mounts it. If createHorseEntity returns null, no state
     * changes.
     */
    private void spawnHorse() {
        mountedHorse = createHorseEntity();
        if (mountedHorse != null) {
            mountedHorse.setPos(getX(), getY(), getZ());

            if (mountedHorse instanceof BaseCombatSupport support) {
                support.setOwnerUUID(getOwnerUUID());
            }
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }

            if (savedHorseData != null) {
                try {
                    // savedHorseData is cleared only when the restore succeeds. If it throws, the
                    // data is kept, a message is printed, and equipment is not applied.
                    mountedHorse.readAdditionalSaveData(savedHorseData);
                    savedHorseData = null;
                } catch (Exception e) {
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                }
            } else if (mountedHorse instanceof BaseCombatSupport support) {
                support.setEquipment(getEquipmentLevel());
            }
            initializeSpawnedMountRotation(mountedHorse);
            ensureHorseSaddled(mountedHorse);

            // The horse is added to the level before the rider mounts it and before its UUID is
            // recorded.
            level().addFreshEntity(mountedHorse);

            startRiding(mountedHorse, true);
            horseSpawned = true;
            // This UUID is what the reattach loop in tick and the saved "HorseUUID" key use to
            // find the horse after a reload.
            horseUUID = mountedHorse.getUUID();
        }
    }

    /**
     * Overridable factory. The cast requires the registry's HORSE type to create an AbstractHorse.
     */
    protected AbstractHorse createHorseEntity() {
        return (AbstractHorse) HywEntityRegistry.HORSE.get().create(level());
    }

    @Override
    public void restoreTemplateVehicle(Entity vehicle) {
        if (vehicle instanceof AbstractHorse horse) {
            this.mountedHorse = horse;
            this.horseUUID = horse.getUUID();
            this.horseSpawned = true;
            // Marking the horse as spawned with nothing pending keeps tick from spawning a second
            // horse.
            this.needsHorseSpawn = false;
            ensureHorseSaddled(horse);
            if (horse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }
        }
    }

    @Override
    @NotNull
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Shift + right-click with the main hand converts the unit back into a scroll
        if (player.isShiftKeyDown() && hand == InteractionHand.MAIN_HAND) {
            // Check if unit can be retrieved
            if (canConvertToScroll(player)) {
                return handleScrollConversion(player);
            }
            // Returning PASS keeps a refused shift-click from falling through to the parent's
            // interaction.
            return InteractionResult.PASS;
        }

        // Call parent method for other interactions
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean canConvertToScroll(Player player) {
        // Conversion needs a scroll type for the current level, and either server recall enabled
        // or a creative player allowed to control all units.
        return player != null && getScrollType() != null &&
               (ServerModConfig.INSTANCE.isAllowSoldierRecall() ||
                (player.isCreative() && CreativeModeSettings.canControlAllUnits(player)));
    }

    /**
     * The horse's NBT goes into entityData first, after the rider dismounts and unlinks. The
     * rider's own save then fills the same compound, and both entities are discarded. The horse is
     * skipped if it is absent or dead.
     */
    private InteractionResult handleScrollConversion(Player player) {
        // Create scroll item
        ItemStack stack = new ItemStack(getScrollType());

        // 收集所有实体数据
        CompoundTag entityData = new CompoundTag();

        // 如果有坐骑，先保存坐骑数据
        if (mountedHorse != null && mountedHorse.isAlive()) {
            CompoundTag horseData = new CompoundTag();
            stopRiding();
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            mountedHorse.saveWithoutId(horseData);
            entityData.put("SavedHorseData", horseData);

            // 删除坐骑
            mountedHorse.discard();
            mountedHorse = null;
        }

        // 保存骑兵弓箭手数据
        saveWithoutId(entityData);

        // 将所有数据存储到物品中
        ((BaseScrollItem) stack.getItem()).saveEntityDataToItem(stack, entityData);

        // Add scroll to player's inventory
        if (!player.getInventory().add(stack)) {
            // If inventory is full, drop the item
            player.drop(stack, false);
        }

        // Spawn particle effect
        spawnDespawnParticles();

        // Remove the unit
        discard();

        return InteractionResult.SUCCESS;
    }

    /**
     * Runs only on a ServerLevel and does nothing on the client. It sends 40 single cloud
     * particles 0.5 above the feet, with X and Z offsets in [-0.5, 0.5) and Y in [0.5, 1.0).
     */
    private void spawnDespawnParticles() {
        int particleCount = 40;

        if (level() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < particleCount; i++) {
                double offsetX = level().random.nextDouble() - 0.5;
                double offsetY = level().random.nextDouble() * 0.5 + 0.5;
                double offsetZ = level().random.nextDouble() - 0.5;

                serverLevel.sendParticles(
                    ParticleTypes.CLOUD,
                    getX(), getY() + 0.5, getZ(),
                    1,
                    offsetX, offsetY, offsetZ,
                    0.0
                );
            }
        }
    }

    @Override
    protected void initCustomActions() {
        super.initCustomActions();
        // The action starts in the current horse mode.
        horseModeAction = new HorseModeAction(isHorseEnabled());
        getActions().add(horseModeAction);
    }

    @Override
    public List<Action> getActions() {
        if (horseModeAction != null) {
            // The action's state is refreshed on every read, so toggles made elsewhere show up in
            // the action list.
            horseModeAction.setCurrentState(isHorseEnabled());
        }
        return super.getActions();
    }

    @Override
    public boolean isHorseEnabled() {
        if (level().isClientSide) {
            // The client infers the horse mode from whether the rider is currently mounted
            return isPassenger();
        }
        return horseEnabled;
    }

    @Override
    public int getHorseToggleCooldownTicks() {
        return horseToggleCooldownTicks;
    }

    @Override
    public void setClientHorseToggleCooldownTicks(int ticks) {
        if (level().isClientSide) {
            // Negative values are clamped to 0, and the call does nothing on the server.
            horseToggleCooldownTicks = Math.max(0, ticks);
        }
    }

    @Override
    public boolean setHorseEnabled(boolean enabled) {
        // Acts only on the server, only on a real change, and only when canToggleHorse allows it.
        // A refused call returns false and leaves the cooldown untouched.
        if (!level().isClientSide && horseEnabled != enabled && canToggleHorse()) {
            horseEnabled = enabled;
            resetArrivalDistance();
            // 600 ticks is 30 seconds at 20 ticks per second.
            horseToggleCooldownTicks = 600; // Set cooldown for 600 ticks

            // 更新移动速度
            setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled ? MOVEMENT_SPEED : 0.28);

            // Spawn particle effects
            spawnDespawnParticles();

            if (enabled) {
                // 重新生成坐骑
                horseSpawned = false;
                // The old UUID is dropped so tick cannot reattach a previous horse. If the rider
                // is already riding something, the new horse waits until tick sees it dismounted.
                horseUUID = null;  // 清除旧UUID
                if (isAlive() && !isPassenger()) {
                    spawnHorse();
                }
            } else {
                // When disabling, the horse is removed, not left in the world.
                dismissMountedHorseForToggle();
            }
            return true;
        }

        return false;
    }

    /**
     * Falls back to the current vehicle when mountedHorse is null, as after a reload before tick
     * has reattached.
     */
    private void dismissMountedHorseForToggle() {
        AbstractHorse horse = mountedHorse;
        if (horse == null && getVehicle() instanceof AbstractHorse vehicle) {
            horse = vehicle;
        }
        if (horse != null) {
            if (getVehicle() == horse) {
                stopRiding();
            }
            if (horse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            horse.discard();
        }
        // Cleared unconditionally. With horseEnabled now false, tick neither spawns a horse nor
        // searches for one.
        mountedHorse = null;
        horseUUID = null;
        horseSpawned = false;
    }

    @Override
    public void addTargetSelector() {
        // 使用统一的isValidTarget检查
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;

        // The single target goal filters candidates through isValidTarget.
        targetSelector.addGoal(1, new HywNearestAttackableTargetGoal<>(
                this,
                LivingEntity.class,
                20,
                true,
                false,
                unifiedPredicate
        ));
    }

    @Override
    protected String getEquipmentJsonPath() {
        // 从配置读取装备文件名并组合完整路径
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        // The equipment file named in the server config is looked up under the archer NPC path.
        return "hundred_years_war:hyw/npc/archer/" + equipmentFile;
    }

    @Override
    public void die(DamageSource damageSource) {
        // 降马后杀死坐骑
        killMountAfterDismount(mountedHorse);
        // The horse is killed before the parent's death handling, and the reference is dropped.
        mountedHorse = null;

        super.die(damageSource);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Suffocation damage taken while riding is dropped before anything reaches the horse.
        if (shouldIgnoreRidingSuffocationDamage(source)) {
            return false;
        }

        // 骑手受伤时同步伤害坐骑
        if (mountedHorse != null && mountedHorse.isAlive()) {
            // Camels and horses each use their own damage-sync helper, and only a living horse is
            // hurt.
            if (mountedHorse instanceof HywCamelEntity) {
                HywCamelEntity.hurtForMountedDamageSync(mountedHorse, source);
            } else {
                HywHorseEntity.hurtForMountedDamageSync(mountedHorse, source);
            }
        }

        return super.hurt(source, amount);
    }
}
