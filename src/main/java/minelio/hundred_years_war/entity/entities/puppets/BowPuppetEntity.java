/*
 * Defines a ranged puppet built on ArcherEntity that hands its puppet behaviour to static
 * PuppetUtils helpers, each called with this entity. The method_5773 override drives the per-call
 * work. After the inherited logic runs, it either checks the owner's freecam status and syncs
 * health with the passenger, or syncs head rotation, depending on method_37908().field_9236. Jump
 * control, riding offset, dismount location and damage handling also go through PuppetUtils, so
 * changes to them belong there.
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

import minelio.hundred_years_war.entity.entities.ArcherEntity;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.utils.PuppetUtils;

public class BowPuppetEntity extends ArcherEntity implements IPuppet {
	/**
	 * Stored as a float and widened to 100.0 when registered as HywAttributes.ATTACK_REACH. The
	 * field_23717 attribute below repeats 100.0 as a separate literal, so changing one does not
	 * change the other.
	 */
	private static final float ATTACK_REACH = 100.0F;
	private static final float MOVEMENT_SPEED = 0.3F;

	public BowPuppetEntity(class_1299<? extends class_1314> entityType, class_1937 level) {
		super(entityType, level);
	}

	@Override
	public class_1334 method_5993() {
		return new PuppetUtils.FreecamJumpControl(this);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		// The branches are exclusive. When field_9236 is false, the freecam check runs before the
		// health sync. When it is true, only the head rotation sync runs.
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

	/**
	 * Starts from class_1308's base builder and overrides it attribute by attribute. The ranged
	 * damage here is 2.5, lower than the crossbow puppet's 3.0.
	 */
	public static class_5132.class_5133 createBowPuppetAttributes() {
		return class_1308.method_26828()
			.method_26868(class_5134.field_23717, 100.0)
			.method_26868(class_5134.field_23719, MOVEMENT_SPEED)
			.method_26868(class_5134.field_23721, 8.0)
			.method_26868(class_5134.field_23724, 2.0)
			.method_26868(class_5134.field_23716, 20.0)
			.method_26868(class_5134.field_23718, 0.0)
			.method_26868(HywAttributes.ATTACK_REACH, (double) ATTACK_REACH)
			.method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, 2.5);
	}

	public double method_5621() {
		return PuppetUtils.getPassengersRidingOffset();
	}

	public @NotNull class_243 method_24829(class_1309 passenger) {
		return PuppetUtils.getDismountLocationForPassenger(this, passenger);
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		return PuppetUtils.handleHurt(this, source, amount);
	}

	@Override
	public UUID method_6139() {
		return super.method_6139();
	}

	@Override
	public void method_6732(UUID uuid) {
		super.method_6732(uuid);
	}

}
