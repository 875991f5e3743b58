/*
 * Defines a crossbow puppet on CrossbowmanEntity that follows the bow puppet's flow: jump control,
 * freecam checks, health and head rotation syncing, dismounting and damage all go through
 * PuppetUtils. method_5773 chooses between these per call by method_37908().field_9236. It also
 * implements HorseRider, exposing itself as a class_1309, reporting a target only while
 * getHywTarget() is non-null, and supplying a fixed horse speed.
 */
package minelio.hundred_years_war.entity.entities.puppets;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.entity.utils.HorseRider;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.utils.PuppetUtils;

public class CrossbowPuppetEntity extends CrossbowmanEntity implements IPuppet, HorseRider {
	/**
	 * Widened to 80.0 for HywAttributes.ATTACK_REACH. field_23717 is set to the same 80.0 as a
	 * separate literal, so both must be edited together.
	 */
	private static final float ATTACK_REACH = 80.0F;
	private static final float MOVEMENT_SPEED = 0.3F;

	public CrossbowPuppetEntity(class_1299<? extends class_1314> entityType, class_1937 level) {
		super(entityType, level);
	}

	@Override
	public class_1334 method_5993() {
		return new PuppetUtils.FreecamJumpControl(this);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		if (!method_37908().field_9236) {
			checkOwnerFreecamStatus();
			syncHealthWithPassenger();
		} else {
			syncPlayerHeadRotation();
		}
	}

	@Override
	public void syncHealthWithPassenger() {
		PuppetUtils.syncHealthWithPassenger(this);
	}

	@Override
	public void checkOwnerFreecamStatus() {
		PuppetUtils.checkOwnerFreecamStatus(this);
	}

	public void syncPlayerHeadRotation() {
		PuppetUtils.syncPuppetHeadRotationToPlayer(this);
	}

	@Override
	public void removePuppetSafely() {
		PuppetUtils.removePuppetSafely(this);
	}

	@Override
	public class_1297 method_31483() {
		return super.method_31483();
	}

	public static class_5132.class_5133 createCrossbowPuppetAttributes() {
		return class_1308.method_26828()
			.method_26868(class_5134.field_23717, 80.0)
			.method_26868(class_5134.field_23719, MOVEMENT_SPEED)
			.method_26868(class_5134.field_23721, 8.0)
			.method_26868(class_5134.field_23724, 2.0)
			.method_26868(class_5134.field_23716, 20.0)
			.method_26868(class_5134.field_23718, 0.0)
			.method_26868(HywAttributes.ATTACK_REACH, (double) ATTACK_REACH)
			.method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, 3.0);
	}

	public double method_5621() {
		return PuppetUtils.getPassengersRidingOffset();
	}

	public @NotNull class_243 method_24829(class_1309 passenger) {
		return PuppetUtils.getDismountLocationForPassenger(this, passenger);
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		// Returns PuppetUtils.handleHurt's result unchanged, with no damage reduction of its own,
		// unlike the melee puppet.
		return PuppetUtils.handleHurt(this, source, amount);
	}

	/**
	 * This override and the next only delegate to super. They match IPuppet's declarations, so
	 * code holding an IPuppet reaches the inherited behaviour.
	 */
	@Override
	public UUID method_6139() {
		return super.method_6139();
	}

	@Override
	public void method_6732(UUID uuid) {
		super.method_6732(uuid);
	}

	// ==================== HorseRider 接口实现 ====================

	@Override
	public class_1309 asLivingEntity() {
		return this;
	}

	@Override
	public boolean hasValidTarget() {
		return getHywTarget() != null;
	}

	/**
	 * Always returns 0.38, above the 0.3 MOVEMENT_SPEED attribute, and reads no attribute.
	 */
	@Override
	public double getHorseSpeed() {
		return 0.38;
	}
}
