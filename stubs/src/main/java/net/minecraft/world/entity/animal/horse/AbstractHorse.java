// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.animal.horse.AbstractHorse: only what this mod calls.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    public static final int INV_SLOT_SADDLE = 0;
    protected SimpleContainer inventory;
    protected int temper;
    protected boolean isJumping;
    private boolean tamed;
    private boolean saddled;
    private boolean standing;
    private boolean bred;
    private float standAnim;
    private float standAnimO;
    @Nullable private UUID ownerUUID;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
        this.createInventory();
    }

    public static AttributeSupplier.Builder createBaseHorseAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.JUMP_STRENGTH, 0.7D)
                .add(Attributes.MAX_HEALTH, 53.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.225F)
                .add(Attributes.STEP_HEIGHT, 1.0D)
                .add(Attributes.SAFE_FALL_DISTANCE, 6.0D)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER, 0.5D);
    }

    /** Attribute rolls for a new horse; each kind of horse rolls its own. */
    protected void randomizeAttributes(net.minecraft.util.RandomSource random) {
    }

    /** Goals added after the common ones: wandering, following and temptation. */
    protected void addBehaviourGoals() {
        this.goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.7D));
    }

    protected int getInventorySize() { return 1; }

    /**
     * Unlike the game, the new container gets no listener, so slot changes never call
     * containerChanged.
     */
    protected void createInventory() {
        SimpleContainer old = this.inventory;
        this.inventory = new SimpleContainer(this.getInventorySize());
        if (old != null) {
            int count = Math.min(old.getContainerSize(), this.inventory.getContainerSize());
            for (int i = 0; i < count; i++) {
                this.inventory.setItem(i, old.getItem(i).copy());
            }
        }
    }

    public void containerChanged(net.minecraft.world.Container container) {
        // Once true, saddled stays true here even after slot 0 empties, while the game sets it to
        // whether slot 0 holds an item.
        this.saddled = !this.inventory.getItem(INV_SLOT_SADDLE).isEmpty() || this.saddled;
    }

    public boolean isTamed() { return this.tamed; }

    public void setTamed(boolean tamed) { this.tamed = tamed; }

    public boolean isSaddled() { return this.saddled; }

    public boolean isSaddleable() { return this.isAlive() && !this.isBaby() && this.isTamed(); }

    public void equipSaddle(ItemStack saddle, @Nullable net.minecraft.sounds.SoundSource source) {
        this.inventory.setItem(INV_SLOT_SADDLE, saddle);
        this.saddled = true;
    }

    public boolean isBred() { return this.bred; }

    public void setBred(boolean bred) { this.bred = bred; }

    public boolean isStanding() { return this.standing; }

    public void setStanding(boolean standing) { this.standing = standing; }

    public float getStandAnim(float partialTick) { return this.standAnimO + (this.standAnim - this.standAnimO) * partialTick; }

    public boolean canPerformRearing() { return true; }

    public void standIfPossible() {
        if (this.canPerformRearing()) {
            // The game also starts a counter that ends the rearing after 20 ticks, and here
            // standing lasts until setStanding(false).
            this.setStanding(true);
        }
    }

    public int getTemper() { return this.temper; }

    public void setTemper(int temper) { this.temper = temper; }

    public int modifyTemper(int amount) {
        int value = Math.max(0, Math.min(this.getTemper() + amount, this.getMaxTemper()));
        this.setTemper(value);
        return value;
    }

    public int getMaxTemper() { return 100; }

    public boolean isJumping() { return this.isJumping; }

    public void setIsJumping(boolean jumping) { this.isJumping = jumping; }

    @Override
    @Nullable
    public UUID getOwnerUUID() { return this.ownerUUID; }

    public void setOwnerUUID(@Nullable UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    public boolean tameWithName(Player player) {
        this.setOwnerUUID(player.getUUID());
        this.setTamed(true);
        return true;
    }

    public void openCustomInventoryScreen(Player player) {
    }

    public void doPlayerRide(Player player) {
        this.setStanding(false);
        player.setYRot(this.getYRot());
        player.setXRot(this.getXRot());
        player.startRiding(this);
    }

    @Override
    public boolean isFood(ItemStack stack) { return false; }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        if (this.isSaddled() && this.getFirstPassenger() instanceof Player player) {
            return player;
        }
        return super.getControllingPassenger();
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        if (passenger instanceof LivingEntity living) {
            living.yBodyRot = this.yBodyRot;
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return super.getPassengerAttachmentPoint(passenger, dimensions, scale);
    }

    public boolean canWearBodyArmor() { return false; }

    public boolean isBodyArmorItem(ItemStack stack) { return false; }

    @Override
    public void tick() {
        super.tick();
        this.standAnimO = this.standAnim;
        // Linear steps of 0.2 take 5 ticks from 0 to 1, while the game eases the value along a
        // curve.
        this.standAnim = this.standing ? Math.min(1.0F, this.standAnim + 0.2F) : Math.max(0.0F, this.standAnim - 0.2F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // EatingHaystack is always written as false here, and the saddle is saved as a Saddled
        // flag, not as the SaddleItem stack the game writes.
        compound.putBoolean("EatingHaystack", false);
        compound.putBoolean("Bred", this.bred);
        compound.putInt("Temper", this.temper);
        compound.putBoolean("Tame", this.tamed);
        compound.putBoolean("Saddled", this.saddled);
        if (this.ownerUUID != null) {
            compound.putUUID("Owner", this.ownerUUID);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.bred = compound.getBoolean("Bred");
        this.temper = compound.getInt("Temper");
        this.tamed = compound.getBoolean("Tame");
        this.saddled = compound.getBoolean("Saddled");
        this.ownerUUID = compound.hasUUID("Owner") ? compound.getUUID("Owner") : null;
    }
}
