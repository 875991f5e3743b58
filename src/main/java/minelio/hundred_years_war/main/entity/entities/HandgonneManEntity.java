/*
 * Defines a ranged soldier mob that fires bullet projectiles along a computed ballistic arc.
 * performRangedAttack reads the ranged-damage attribute, solves a launch angle for the target's
 * horizontal distance and height, and predicts where the target will be from its horizontal
 * velocity. It then re-solves the angle for that point, fires, plays a loud explosion sound and
 * sends smoke and flame particles to nearby players. Level-ups raise the same ranged-damage
 * attribute that sets bullet damage. Target selection and firing both reject obstructed targets
 * before deferring to the parent class.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class HandgonneManEntity extends BaseCombatEntity implements RangedAttackMob, UseCrossbow, LightUnit, RangedUnit, CounterHeavy, CounterCavalry, Mountable {

    private static final float ATTACK_REACH = 80F;
    private static final float MOVEMENT_SPEED = 0.28F;

    private static final float BASE_RANGED_ATTACK_DAMAGE = 1.5f;
    /**
     * Synced integer registered once for this class and given its starting value of 1 in
     * defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> USE_ANGLE = SynchedEntityData.defineId(HandgonneManEntity.class, EntityDataSerializers.INT);

    public HandgonneManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Each synced accessor must get a default in the builder before it can be read or set, so
        // this runs after the parent defines its own entries.
        builder.define(USE_ANGLE, 1);
    }

    /**
     * RANGED_ATTACK_DAMAGE starts at 1.5 and is the value copied into each bullet's base damage,
     * so changes here change bullet damage directly.
     */
    public static AttributeSupplier.Builder createHandgonneManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getLightDamageModifier() {
        return 1.0;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.2;
    }

    @Override
    public double getCavalryDamageModifier() {
        return 1.2;
    }

    @Override
    public int getBaseAttackAnimationTime() {

        return 20;
    }

    @Override
    public int getAttackDamageTickDelay() {
        Random rnd = new Random();

        // nextInt(15) yields 0 to 14, so with a base of 20 the delay falls between 6 and 20 ticks;
        // the floor of 5 only comes into play if the base time is lowered below 19.
        return Math.max(this.getBaseAttackAnimationTime() - rnd.nextInt(15),5);
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random rnd = new Random();

        // Adds 0 to 29, giving a cooldown of 70 to 99 ticks, so shots from a group do not line up.
        return 70 + rnd.nextInt(30);
    }

    @Override
    public void tick() {
        super.tick();
    }

    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.HANDGONNE.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        float speed = 10;
        float arrowInaccuracy = 2.5f;

        BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET.get(), this, this.level());
        // The bullet takes the current attribute value, so damage gained through level-ups carries
        // into every later shot.
        bulletEntity.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));

        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // The height difference runs from the bullet's spawn height to the target's mid-body, so
        // the arc aims at the torso rather than the feet.
        double dy = target.getY(0.5D) - bulletEntity.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Zero horizontal distance returns without firing; this also keeps the flight-time
        // division below from dividing by zero.
        if (distance == 0) {
            return;
        }
        double gravity = 0.05D;
        // Element 1 of the result is used as the elevation angle, and a NaN there is treated as no
        // usable solution.
        double[] vec = calculateLaunchAngles(speed, gravity, distance, dy);

        // isPathClear always returns true, so in practice only a NaN angle cancels the shot, and
        // only when the target is at least 5 blocks away.
        if (((Double.isNaN(vec[1]) || !isPathClear(bulletEntity, vec[1], speed, dx, dy, dz, distance, target))) && distance >= 5) {
            return; // Don't shoot if path is obstructed and target is far enough
        }

        // Calculate target entity's future position
        double theta = vec[1];
        double uncertainty = getRandomInRange(-0.25, 0.75); // so the bullet might be faster slower or just right on the money
        // Uses the horizontal distance over the horizontal speed as a rough flight time. For
        // example, distance 20, speed 10, uncertainty 0.5 and theta 0 give 20 / 9.5, about 2.1.
        double timeToTarget = distance / ((speed - uncertainty) * Math.cos(theta));
        // The lead is velocity times flight time, so a target moving 0.3 along x with a flight
        // time of about 2.1 is aimed about 0.63 blocks ahead.
        Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
        double velocityX = targetVelocity.x;
        double velocityZ = targetVelocity.z;
        double targetFutureX = target.getX() + velocityX * timeToTarget;
        double targetFutureZ = target.getZ() + velocityZ * timeToTarget;

        // Recalculate the distance with updated future position
        double updatedDistance = Math.sqrt((targetFutureX - this.getX()) * (targetFutureX - this.getX()) +
                (targetFutureZ - this.getZ()) * (targetFutureZ - this.getZ()));
        // The angle is re-solved for the predicted distance while reusing the original height
        // difference, so vertical movement of the target is not predicted.
        vec = calculateLaunchAngles(speed, gravity, updatedDistance, dy);

        theta = vec[1];
        // Horizontal heading toward the predicted point rather than the current one.
        double phi = Math.atan2(targetFutureZ - this.getZ(), targetFutureX - this.getX());
        // Splitting the speed by elevation and heading gives the direction vector; shoot then
        // scales it to the given speed and adds random spread based on the 2.5 inaccuracy.
        double speedXZ = Math.cos(theta) * speed;
        float x1 = (float) (speedXZ * Math.cos(phi));
        float y1 = (float) (Math.sin(theta) * speed);
        float z1 = (float) (speedXZ * Math.sin(phi));
        bulletEntity.shoot(x1, y1, z1, speed, arrowInaccuracy);
        this.level().addFreshEntity(bulletEntity);
        // The pitch varies from shot to shot, and volume 4 makes the sound carry well beyond
        // normal range.
        float pitch = 1.3f + (float) getRandomInRange(0, 0.5);
        this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 4, pitch);
        stopUsingItem();

        // Particles are sent from the server only.
        if (this.level() instanceof ServerLevel) {
            double dirX = Math.cos(phi);
            double dirZ = Math.sin(phi);
            double eyeX = this.getX();
            // Starts slightly below eye level so the effects appear near the weapon.
            double eyeY = this.getY() + this.getEyeHeight() - 0.15;
            double eyeZ = this.getZ();

            // Muzzle effects 1.5 blocks ahead along the firing direction
            spawnParticles(level(), eyeX + dirX * 1.5, eyeY + Math.sin(theta) * 1.5, eyeZ + dirZ * 1.5);
        }

    }

    private void spawnParticles(Level pLevel, double x, double y, double z) {
        if (pLevel instanceof ServerLevel) {
            ServerLevel serverLevel = (ServerLevel) pLevel;

            // Send the smoke particles from handgonne
            this.sendParticlesToAllNearby(serverLevel, ParticleTypes.SMOKE, x, y, z, 20, 0.1, 0.1, 0.1, 0.02);
            // Send the flame particles from handgonne
            this.sendParticlesToAllNearby(serverLevel, ParticleTypes.FLAME, x, y, z, 5, 0.1, 0.1, 0.1, 0.2);
        }
    }

    /**
     * Builds one packet and reuses it for every player, returning how many players received it.
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleData, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                particleData, true, x, y, z, (float) xOffset, (float) yOffset, (float) zOffset, (float) speed, count);

        int playersNotified = 0;

        for (ServerPlayer serverPlayer : serverLevel.players()) {
            // Check if the player is within a certain range to receive the particles
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                ++playersNotified;
            }
        }

        return playersNotified;
    }

    private boolean sendParticlesToPlayer(ServerLevel pLevel, ServerPlayer player, double x, double y, double z, Packet<?> packet) {
        // Players in another level are skipped even though serverLevel.players() is iterated.
        if (player.level() != pLevel) {
            return false;
        } else {
            // Send the particles only if the player is within 512 blocks
            double distanceSquared = player.position().distanceToSqr(new Vec3(x, y, z));
            // Comparing squared distances avoids a square root; the limit is 512 squared, or
            // 262144.
            if (distanceSquared < 512 * 512) {
                player.connection.send(packet);
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean isPathClear(Entity entity, double theta, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        // No obstruction check is performed; the path is always treated as clear
        return true;
    }

    private double[] calculateLaunchAngles(double initialSpeed, double gravity, double distance, double deltaY) {
        return ProjectileMathUtils.calculateLaunchAngles(initialSpeed, gravity, distance, deltaY);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    public Item getScrollType() {
        // Equipment levels 0 and 1 map to their own scroll items; any other level yields null.
        return switch(getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_HANDGONNE_MAN.get();
            case 1 -> HywItemRegistry.SCROLL_HANDGONNE_MAN_1.get();
            default -> null;
        };
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // These goals take priorities 5 to 7, added after the parent's goals; the stroll moves at
        // 0.75 of normal speed.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();
        var rangedAttackDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        // Each level adds 0.1 to ranged damage, so the base 1.5 reaches 2.0 after five level-ups.
        if (rangedAttackDamage != null) rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1);
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // Basic conditions for selecting a target

        if (this.isObstructed(potentialTarget)) return false;

        // Reached only when the target is not obstructed, so the parent's checks never see a
        // blocked target.
        return super.isValidTarget(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Basic conditions for selecting a target
        if (this.isObstructed(target)) return false;

        // As in isValidTarget, an obstructed target is rejected before the parent's firing checks
        // run.
        return super.canFireAtTarget(target);
    }
}
