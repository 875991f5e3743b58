/*
 * Implements a stationary, non-fighting mob that stands as a recruitment flag for its owner. It
 * carries a render scale, a banner item and an optional recruitment order id. These three values
 * are synced to clients and written to and read from entity save data. Every tick it cancels
 * horizontal motion, pathing, targets and all rotations. On the server, a right-click by the owner
 * asks RecruitmentOrderManager for a screen packet and sends it to that player. Death, or removal
 * with reason KILLED, tells the same manager to destroy the order, and a one-shot flag makes sure
 * that happens only once.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.banner.PlayerBannerHelper;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagScreenPacket;
import minelio.hundred_years_war.main.recruitment.RecruitmentOrderManager;

public class RecruitmentFlagEntity extends BaseCombatEntity implements NonCombatUnit {
    public static final float COLLISION_WIDTH = 0.9F;
    public static final float COLLISION_HEIGHT = 1.65F;
    /**
     * Scale defaults to the collision height, so a freshly defined flag starts at 1.65.
     */
    public static final float DEFAULT_RENDER_SCALE = COLLISION_HEIGHT;

    /**
     * The three accessors below are registered in defineSynchedData, so the values they hold reach
     * clients for rendering and interaction.
     */
    private static final EntityDataAccessor<Float> RENDER_SCALE =
            SynchedEntityData.defineId(RecruitmentFlagEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<ItemStack> BANNER_STACK =
            SynchedEntityData.defineId(RecruitmentFlagEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Optional<UUID>> RECRUITMENT_ORDER_ID =
            SynchedEntityData.defineId(RecruitmentFlagEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Kept in memory only, not in save data, so it guards just the current instance against die
     * and remove(KILLED) both notifying the order manager.
     */
    private boolean orderDestroyedNotified;

    public RecruitmentFlagEntity(EntityType<? extends RecruitmentFlagEntity> entityType, Level level) {
        super(entityType, level);
        // The constructor turns off the AI and sound but leaves gravity on, so the flag can still
        // settle onto the ground.
        this.blocksBuilding = false;
        this.setNoGravity(false);
        this.setSilent(true);
        this.setNoAi(true);
    }

    public static AttributeSupplier.Builder createRecruitmentFlagAttributes() {
        // Zero speed, damage and follow range, together with full knockback resistance, keep the
        // mob from moving or fighting through its attributes as well.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.FOLLOW_RANGE, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Flags start at the default scale, the default banner from PlayerBannerHelper and no
        // order id until the setters run.
        builder.define(RENDER_SCALE, DEFAULT_RENDER_SCALE);
        builder.define(BANNER_STACK, PlayerBannerHelper.createDefaultBanner());
        builder.define(RECRUITMENT_ORDER_ID, Optional.empty());
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public void addTargetSelector() {
    }

    @Override
    protected String getEquipmentJsonPath() {
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        // Gravity and no-AI are set again every tick, so a change elsewhere cannot keep the flag
        // floating or thinking.
        this.setNoGravity(false);
        this.setNoAi(true);

        Vec3 deltaMovement = this.getDeltaMovement();
        // Only horizontal velocity is zeroed, so falling keeps working while any sideways drift is
        // cancelled.
        this.setDeltaMovement(0.0D, deltaMovement.y, 0.0D);
        this.getNavigation().stop();
        this.setHywTarget(null);
        super.setTarget(null);

        // Both the current and the previous (O) rotation fields are zeroed, so client
        // interpolation has no old angle to swing from and the flag always faces the same way.
        this.currentRot = 0.0F;
        this.targetRot = 0.0F;
        this.setXRot(0.0F);
        this.setYRot(0.0F);
        this.setYHeadRot(0.0F);
        this.setYBodyRot(0.0F);
        this.yRotO = 0.0F;
        this.yHeadRotO = 0.0F;
        this.yBodyRotO = 0.0F;
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        return false;
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        return false;
    }

    /**
     * The argument is ignored: any attempt to assign a target clears both the mod target and the
     * vanilla target.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        this.setHywTarget(null);
        super.setTarget(null);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean result = super.hurt(source, amount);
        // Particles appear and targets are cleared only when the base class accepted the damage.
        if (result) {
            this.spawnHurtParticles();
            this.setHywTarget(null);
            super.setTarget(null);
        }
        return result;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The order is notified after the base death logic has run.
        this.notifyRecruitmentOrderDestroyed();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Removal for KILLED can follow die, and the orderDestroyedNotified flag stops the second
        // call from reaching the manager again.
        if (reason == RemovalReason.KILLED) {
            this.notifyRecruitmentOrderDestroyed();
        }
        super.remove(reason);
    }

    /**
     * Returning false means a fall never damages the flag.
     */
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Keys that are missing keep the defaults set in defineSynchedData, except the order id,
        // which is cleared explicitly below.
        if (tag.contains("RenderScale")) {
            this.setRenderScale(tag.getFloat("RenderScale"));
        }
        if (tag.contains("Banner")) {
            // The parsed stack goes through setBannerStack, so loaded banners are sanitized the
            // same way as banners set at runtime.
            this.setBannerStack(ItemStack.parseOptional(this.registryAccess(), tag.getCompound("Banner")));
        }
        if (tag.hasUUID("RecruitmentOrderId")) {
            this.setRecruitmentOrderId(tag.getUUID("RecruitmentOrderId"));
        } else {
            this.setRecruitmentOrderId(null);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("RenderScale", this.getRenderScale());
        tag.put("Banner", this.getBannerStack().saveOptional(this.registryAccess()));
        // The id is written only when present, which matches the read side treating a missing key
        // as null.
        if (this.getRecruitmentOrderId() != null) {
            tag.putUUID("RecruitmentOrderId", this.getRecruitmentOrderId());
        }
    }

    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    public float getNameTagOffsetY() {
        // With a 1.65 tall box the name tag sits 2.45 blocks above the feet.
        return this.getBbHeight() + 0.80F;
    }

    @Override
    public @NotNull InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so a single click is not processed twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (this.level().isClientSide) {
            // On the client, SUCCESS for the owner plays the hand swing, while the real work waits
            // for the server call.
            return this.isOwnedBy(player) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer && this.isOwnedBy(player)) {
            RecruitmentFlagScreenPacket packet =
                    RecruitmentOrderManager.get(serverPlayer.serverLevel()).createFlagScreenPacket(serverPlayer, this);
            // A null packet means the manager found no order for this flag; the player gets an
            // action-bar message and the click still counts as handled.
            if (packet == null) {
                serverPlayer.displayClientMessage(
                        Component.translatable("message.hundred_years_war.recruitment_flag.not_found"),
                        true);
                return InteractionResult.SUCCESS;
            }
            ServerPacketHandler.sendRecruitmentFlagScreen(serverPlayer, packet);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    public boolean isOwnedBy(Player player) {
        UUID ownerUuid = this.getOwnerUUID();
        // A flag with no owner belongs to nobody, so every player gets false.
        return ownerUuid != null && ownerUuid.equals(player.getUUID());
    }

    public float getRenderScale() {
        return this.entityData.get(RENDER_SCALE);
    }

    public void setRenderScale(float renderScale) {
        // Values below 0.25 are raised to 0.25, so a loaded scale of 0.1 becomes 0.25.
        this.entityData.set(RENDER_SCALE, Math.max(0.25F, renderScale));
    }

    public ItemStack getBannerStack() {
        return this.entityData.get(BANNER_STACK);
    }

    public void setBannerStack(ItemStack bannerStack) {
        this.entityData.set(BANNER_STACK, PlayerBannerHelper.sanitizeBanner(bannerStack));
    }

    public @Nullable UUID getRecruitmentOrderId() {
        // The synced Optional is turned into a nullable UUID for callers and for the save code.
        return this.entityData.get(RECRUITMENT_ORDER_ID).orElse(null);
    }

    public void setRecruitmentOrderId(@Nullable UUID recruitmentOrderId) {
        this.entityData.set(RECRUITMENT_ORDER_ID, Optional.ofNullable(recruitmentOrderId));
    }

    private void spawnHurtParticles() {
        if (this.level() instanceof ServerLevel serverLevel) {
            // One particle is spawned 0.15 above the top of the box with a 0.3 spread on each
            // axis; clients skip this because they are not a ServerLevel.
            serverLevel.sendParticles(
                    ParticleTypes.ANGRY_VILLAGER,
                    this.getX(),
                    this.getY() + this.getBbHeight() + 0.15D,
                    this.getZ(),
                    1,
                    0.3D,
                    0.3D,
                    0.3D,
                    0.0D);
        }
    }

    private void notifyRecruitmentOrderDestroyed() {
        // Clients and repeat calls stop here, so the manager sees at most one destroy per server
        // instance.
        if (this.orderDestroyedNotified || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        this.orderDestroyedNotified = true;
        RecruitmentOrderManager.get(serverLevel).destroyOrderFromFlag(serverLevel, this);
    }
}
