/*
 * Bridges the player-animation library onto combat mobs: an entity that is both a BaseCombatEntity
 * and an IAnimatedPlayer has its AnimationApplier applied to the whole-body pose stack and to each
 * humanoid model part. applyBodyRotations moves and rotates the pose stack from the animation's
 * "body" transform. applyHumanoidAnimation stores the same applier in the model's emote supplier
 * and writes it into every part. When the entity doesn't qualify or its animation is inactive, the
 * emote supplier and limb bends are cleared, so state from an earlier animated frame isn't carried
 * into this one.
 */
package minelio.hundred_years_war.client.utils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IMutableModel;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class HywPlayerAnimatorCompatHelper {
    private HywPlayerAnimatorCompatHelper() {
    }

    /**
     * True only when both type checks pass; for every other entity the two apply methods below
     * either return early or clear the model.
     */
    public static boolean supportsHywMobAnimation(LivingEntity entity) {
        return entity instanceof BaseCombatEntity && entity instanceof IAnimatedPlayer;
    }

    /**
     * Returns null for an entity that doesn't expose an animator, and both callers treat that as
     * "no animation".
     */
    public static AnimationApplier getAnimation(LivingEntity entity) {
        if (entity instanceof IAnimatedPlayer animatedPlayer) {
            return animatedPlayer.playerAnimator_getAnimation();
        }
        return null;
    }

    public static void applyBodyRotations(LivingEntity entity, PoseStack poseStack, float tickDelta) {
        if (!supportsHywMobAnimation(entity)) {
            return;
        }

        AnimationApplier animation = getAnimation(entity);
        if (animation == null) {
            return;
        }

        // Sets this frame's partial tick so the body transforms read below use it.
        animation.setTickDelta(tickDelta);
        if (!animation.isActive()) {
            return;
        }

        Vec3f position = animation.get3DTransform(
                "body",
                TransformType.POSITION,
                Vec3f.ZERO
        );
        // The extra 0.7 raises the pivot, and the -0.7 translation at the end lowers it again. The
        // rotations between them therefore turn the body about a point 0.7 blocks up rather than
        // about the feet.
        poseStack.translate(
                position.getX(),
                position.getY() + 0.7F,
                position.getZ()
        );

        Vec3f rotation = animation.get3DTransform(
                "body",
                TransformType.ROTATION,
                Vec3f.ZERO
        );
        // Rotations are applied Z, then Y, then X; reordering them changes the resulting
        // orientation whenever more than one axis is non-zero.
        poseStack.mulPose(Axis.ZP.rotation(rotation.getZ()));
        poseStack.mulPose(Axis.YP.rotation(rotation.getY()));
        poseStack.mulPose(Axis.XP.rotation(rotation.getX()));
        poseStack.translate(0.0D, -0.7D, 0.0D);
    }

    public static void applyHumanoidAnimation(
            LivingEntity entity,
            float tickDelta,
            IMutableModel mutableModel,
            ModelPart head,
            ModelPart hat,
            ModelPart body,
            ModelPart leftArm,
            ModelPart rightArm,
            ModelPart leftLeg,
            ModelPart rightLeg
    ) {
        if (!supportsHywMobAnimation(entity)) {
            clearHumanoidAnimation(mutableModel, body, leftArm, rightArm, leftLeg, rightLeg);
            return;
        }

        AnimationApplier emote = getAnimation(entity);
        if (emote == null || !emote.isActive()) {
            clearHumanoidAnimation(mutableModel, body, leftArm, rightArm, leftLeg, rightLeg);
            return;
        }

        emote.setTickDelta(tickDelta);
        // Stores the applier in the model's emote supplier; clearHumanoidAnimation sets it back to
        // null when no animation applies.
        mutableModel.getEmoteSupplier().set(emote);
        emote.updatePart("head", head);
        // The hat copies the head's already-animated transform, so this must come after the head
        // update.
        hat.copyFrom(head);
        // The body part is read here under the name "torso", while applyBodyRotations reads
        // "body".
        emote.updatePart("torso", body);
        emote.updatePart("leftArm", leftArm);
        emote.updatePart("rightArm", rightArm);
        emote.updatePart("leftLeg", leftLeg);
        emote.updatePart("rightLeg", rightLeg);
    }

    /**
     * Returns the model to a non-animated state by clearing the emote supplier and resetting the
     * bend on the body and the four limbs; the head and hat get no bend reset.
     */
    private static void clearHumanoidAnimation(
            IMutableModel mutableModel,
            ModelPart body,
            ModelPart leftArm,
            ModelPart rightArm,
            ModelPart leftLeg,
            ModelPart rightLeg
    ) {
        mutableModel.getEmoteSupplier().set(null);
        resetBend(body);
        resetBend(leftArm);
        resetBend(rightArm);
        resetBend(leftLeg);
        resetBend(rightLeg);
    }

    private static void resetBend(ModelPart part) {
        IBendHelper.INSTANCE.bend(part, null);
    }
}
