/*
 * Defines a support mob that throws splash potions of healing at wounded allies instead of
 * attacking them. A priority-0 FriendlySupportTargetGoal chooses targets through isValidTarget,
 * which accepts wounded non-enemy combat units, players, the owner, or the priest itself when
 * hurt, and refuses mobs whose heal and harm are inverted. On the server, tick checks every 20
 * ticks whether the priest is hurt and has no target; if so, it targets itself so that the same
 * throw heals it. The check timer is written to and read from save data.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.FriendlySupportTargetGoal;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class PriestEntity extends BaseCombatEntity implements RangedAttackMob, HorseRider, LightUnit , Mountable, NonCombatUnit {
    /**
     * Attack reach of 5 is stored on the custom attribute, while the follow range is set
     * separately to 20.
     */
    private static final float ATTACK_REACH = 5.0f;
    private static final float MOVEMENT_SPEED = 0.23f;
    private static final float HEALING_AMOUNT = 1.0f;
    // 添加一个计数器来控制检查频率
    private int selfHealCheckTimer = 0;
    public PriestEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    /**
     * 创建 PriestEntity 的属性。
     */
    public static AttributeSupplier.Builder createPriestAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 1);
    }

    // 返回该实体可用的皮肤数量
    @Override
    public int getSkinCounts() {
        return EntitySkinCatalog.getIndexedSkinCount(this);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 10;
    }

    /**
     * Subtracts 0 to 2 ticks from the 10-tick animation time; for example, a roll of 2 gives 8.
     */
    @Override
    public int getAttackDamageTickDelay() {
        Random random = new Random();
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(3), 8);
    }

    /**
     * Adds 0 to 49 ticks to a 50-tick base, so throws are spaced 50 to 99 ticks apart.
     */
    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        return 50 + random.nextInt(50);
    }

    @Override
    public double getHorseSpeed() {
        return 0.32;
    }


    /**
     * The main hand shows a healing splash potion and the offhand one of two canes picked by coin
     * flip; the armor slots are then cleared.
     */
    @Override
    protected void setDefaultEquipment() {
        Random random = new Random();

        // 设置一个"瞬间治疗"药水给祭司
        ItemStack healingPotionStack = PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HEALING);
        this.setItemSlot(EquipmentSlot.MAINHAND, healingPotionStack);
        Item caneItem = random.nextBoolean() ?
                HywItemRegistry.PRIEST_CANE_1.get() :
                HywItemRegistry.PRIEST_CANE_2.get();
// 给祭司设置手杖作为副手
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(caneItem));

        // 移除盔甲
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // 保存自身治疗检查计时器
        compound.putInt("selfHealCheckTimer", this.selfHealCheckTimer);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // getInt returns 0 when the key is absent, so a save without it starts the timer at 0.
        this.selfHealCheckTimer = compound.getInt("selfHealCheckTimer");
    }

    // 远程攻击方法，投掷瞬间治疗药水
    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // 创建一个瞬间治疗药水飞溅物实体
        ItemStack healingPotionStack = PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HEALING);
        // The potion is created with this priest as its owner at the priest's position, which is
        // why dy is measured from the potion's own Y.
        ThrownPotion thrownPotion = new ThrownPotion(this.level(), this);
        thrownPotion.setItem(healingPotionStack);

        // 计算目标与施法者之间的方向
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        double dy = target.getY(0.3) - thrownPotion.getY();
        // Horizontal distance also lifts the aim by 0.2 per block to offset the arc's drop; for
        // example, a target 10 blocks away is aimed 2 higher. shoot normalizes the vector, so
        // launch speed stays 0.75 with a spread of 8.
        double distance = Math.sqrt(dx * dx + dz * dz);

        // 设置投掷速度
        float velocity = 0.75F;

        // 抛射药水（使其飞向目标）
        thrownPotion.shoot(dx, dy + distance * 0.2, dz, velocity, 8.0F);

        // 播放动画和声音效果
        this.swing(InteractionHand.MAIN_HAND);
        // Pitch varies between 0.8 and 1.2 so repeated throws do not sound identical.
        this.playSound(SoundEvents.SPLASH_POTION_THROW, 1.0F, 0.8F + this.getRandom().nextFloat() * 0.4F);
        this.level().addFreshEntity(thrownPotion);
    }
    @Override
    public void tick() {
        super.tick();

        // 只在每20个tick（1秒）检查一次自身治疗需求
        if (!this.level().isClientSide) {
            // This counter only advances on the server; when it reaches 20 it resets and the
            // priest checks its own health.
            this.selfHealCheckTimer++;
            if (this.selfHealCheckTimer >= 20) {
                this.selfHealCheckTimer = 0;

                // 如果自身需要治疗
                if (this.getHealth() < this.getMaxHealth()) {
                    LivingEntity currentTarget = this.getHywTarget();
                    // 如果没有任何目标，将自己设置为目标
                    if (currentTarget == null) {
                        // Setting both the custom and vanilla targets to the priest itself sends
                        // it down the normal throw path; isValidTarget accepts the priest as a
                        // target only while it is below max health.
                        this.setHywTarget(this);
                        this.setTarget(this);
                    }
                }
            }
        }
    }
    @Override
    protected void registerGoals() {
        super.registerGoals();

        // 使用FriendlySupportTargetGoal寻找友方治疗目标
        this.targetSelector.addGoal(0, new FriendlySupportTargetGoal(this, 20, true, this::isValidTarget));

        // 添加原版 AI 行为...
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.6D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /**
     * Checks run in order: dead or heal-inverted entities are refused first, then the priest
     * itself qualifies only when hurt, then anything that is neither a BaseCombatEntity, a Player
     * nor the owner is refused. Finally the entity must be non-enemy or the owner, and below max
     * health.
     */
    @Override
    public boolean isValidTarget(LivingEntity entity) {
        // 基础检查：活体状态和治疗/伤害反转的生物
        if (!entity.isAlive() || entity.isInvertedHealAndHarm()) {
            return false;
        }

        // 自身只在受伤时作为目标
        if (entity == this) {
            return entity.getHealth() < entity.getMaxHealth();
        }

        // 只治疗战斗单位、玩家或主人
        if (!(entity instanceof BaseCombatEntity) && !(entity instanceof Player)
                && !entity.getUUID().equals(this.getOwnerUUID())) {
            return false;
        }

        // 对于其他生物，必须是盟友（或主人）且需要治疗
        boolean isSameTeam = !ServerRelationHelper.isEnemyRelation(this, entity)
                || entity.getUUID().equals(this.getOwnerUUID());
        // Example: an allied player at 20 of 20 health passes the team check but fails here, so it
        // is not targeted.
        boolean needsHealing = entity.getHealth() < entity.getMaxHealth();
        return isSameTeam && needsHealing;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_PRIEST.get();
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }
    /**
     * True whenever a custom target is set, including the priest itself after the self-heal check.
     */
    @Override
    public boolean hasValidTarget() {
        return this.getHywTarget() != null;
    }
    @Override
    public boolean allowsRangedCombatMovement() {
        return false;
    }
}
