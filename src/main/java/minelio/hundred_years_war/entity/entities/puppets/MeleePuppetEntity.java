/*
 * Defines a melee puppet on ShieldmanEntity that shares the PuppetUtils-based flow of the ranged
 * puppets. method_5993 supplies a FreecamJumpControl, method_5773 runs freecam and health syncing
 * or head rotation by method_37908().field_9236, and riding and dismounting come from PuppetUtils.
 * It differs in two ways. A class_1819 item in the field_6171 slot may cut incoming damage before
 * PuppetUtils.handleHurt sees it, and targeting needs a non-empty main-hand item.
 */
package minelio.hundred_years_war.entity.entities.puppets;

import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.utils.PuppetUtils;

public class MeleePuppetEntity extends ShieldmanEntity implements IPuppet{
	/**
	 * Widened to 2.5 for HywAttributes.ATTACK_REACH. Unlike the ranged puppets, field_23717 is
	 * 20.0 here and does not equal the reach.
	 */
	private static final float ATTACK_REACH = 2.5F;
	private static final float MOVEMENT_SPEED = 0.3F;

	public MeleePuppetEntity(class_1299<? extends class_1314> entityType, class_1937 level) {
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

	/**
	 * Adds no HywAttributes.RANGED_ATTACK_DAMAGE, and sets field_23721 and field_23724 to 0.0.
	 */
	public static class_5132.class_5133 createMeleePuppetAttributes() {
		return class_1308.method_26828()
			.method_26868(class_5134.field_23717, 20.0)
			.method_26868(class_5134.field_23719, MOVEMENT_SPEED)
			.method_26868(class_5134.field_23721, 0.0)
			.method_26868(class_5134.field_23724, 0.0)
			.method_26868(class_5134.field_23716, 30.0)
			.method_26868(class_5134.field_23718, 0.5)
			.method_26868(HywAttributes.ATTACK_REACH, (double) ATTACK_REACH);
	}

	public double method_5621() {
		return PuppetUtils.getPassengersRidingOffset();
	}

	public @NotNull class_243 method_24829(class_1309 passenger) {
		return PuppetUtils.getDismountLocationForPassenger(this, passenger);
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		// 玩家操作盾牌时有概率大幅度降低伤害
		if (this.method_6118(class_1304.field_6171).method_7909() instanceof class_1819 && this.method_6115()) {
			// nextInt(100) yields 0 to 99, and only 0 to 49 pass, a 50% chance. On a pass, 10.0
			// damage becomes 2.0 and the sound plays.
			if (new Random().nextInt(100) < 50) {
				amount *= 0.2f;
				this.method_5783(class_3417.field_15150, this.method_6107(), this.method_6017());
			}
		}
		class_1297 entity;
		// Any class_1309 returned by source.method_5526() is passed to method_6090 whether or not
		// the damage was reduced, and before handleHurt runs.
		if (((entity = source.method_5526()) instanceof class_1309)) {
			class_1309 livingEntity = (class_1309)entity;
			this.method_6090(livingEntity);
		}
		// Receives the amount after any reduction.
		return PuppetUtils.handleHurt(this, source, amount);
	}

	@Override
	public boolean isValidTarget(class_1309 potentialTarget) {
		// 仅手持武器时可以主动攻击敌人
		class_1799 mainHandItem = this.method_6118(class_1304.field_6173);
		// An empty main-hand stack rejects every target before the inherited check runs.
		if (mainHandItem.method_7960()) return false;
		return super.isValidTarget(potentialTarget);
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
