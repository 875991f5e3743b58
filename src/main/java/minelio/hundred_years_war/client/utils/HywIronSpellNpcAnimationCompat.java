/*
 * Plays spell-casting animations on living entities that implement the player-animator's
 * animated-player interface, and bends their head and arms toward where they are looking while a
 * cast plays. playCastStart and playCastFinish ask IronsSpellbooksIntegration for an animation id,
 * and playAnimation plays it on the layer the entity returns for SPELL_CAST_ANIMATION; when no id
 * resolves, stopCastingAnimation fades the layer out instead. The layer built by
 * createAnimationLayer holds one adjustment modifier with its own fade-out countdown.
 * playAnimation resets that countdown, while stopCastingAnimation and the second-to-last ticks of
 * each animation start it. If the entity returns no ModifierLayer for that id, every call only
 * logs or returns.
 */
package minelio.hundred_years_war.client.utils;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;

public final class HywIronSpellNpcAnimationCompat {
    private static final Logger LOGGER = HywLogger.LOGGER;

    /**
     * Key passed to playerAnimator_getAnimation; the entity must return its cast layer under this
     * id for any call here to have an effect.
     */
    public static final ResourceLocation SPELL_CAST_ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "irons_spell_cast");
    public static final int SPELL_CAST_LAYER_PRIORITY = 1500;

    /**
     * Fade length in ticks, used when a cast is stopped because its spell id is blank or has no
     * animation.
     */
    private static final int DEFAULT_FADE_TIME = 4;

    private HywIronSpellNpcAnimationCompat() {
    }

    /**
     * The returned layer carries an adjustment modifier bound to this entity. A plain
     * ModifierLayer returned for the same id still plays animations, but getAdjustmentModifier
     * finds no modifier in it, so the look adjustment is skipped.
     */
    public static ModifierLayer<IAnimation> createAnimationLayer(LivingEntity entity) {
        return new SpellCastAnimationLayer(entity);
    }

    /**
     * A blank or null id only logs and leaves the current animation running. An id with no start
     * animation fades out whatever is playing, so a stale pose does not linger.
     */
    public static void playCastStart(LivingEntity entity, String spellId) {
        if (spellId == null || spellId.isBlank()) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_start_skipped reason=blank_spell anim_state={}",
                    formatEntity(entity), describeCastingAnimationState(entity));
            return;
        }

        ResourceLocation animationId = IronsSpellbooksIntegration.getSpellCastStartAnimationResource(spellId);
        if (animationId == null) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_start_missing spell={} anim_state={}",
                    formatEntity(entity), spellId, describeCastingAnimationState(entity));
            stopCastingAnimation(entity, DEFAULT_FADE_TIME);
            return;
        }

        HywLogger.ironMageInfo(LOGGER,
                "[IronMageDebug] {} client_anim_start spell={} animation_id={} anim_state_before={}",
                formatEntity(entity), spellId, animationId, describeCastingAnimationState(entity));
        playAnimation(entity, animationId);
    }

    /**
     * Unlike playCastStart, a blank id stops the animation here. Spells flagged as finish "pass"
     * return before any lookup, so the start animation keeps playing through the finish. A missing
     * finish animation falls back to a stop.
     */
    public static void playCastFinish(LivingEntity entity, String spellId) {
        if (spellId == null || spellId.isBlank()) {
            stopCastingAnimation(entity, DEFAULT_FADE_TIME);
            return;
        }

        if (IronsSpellbooksIntegration.isSpellCastFinishAnimationPass(spellId)) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_finish_pass spell={} anim_state={}",
                    formatEntity(entity), spellId, describeCastingAnimationState(entity));
            return;
        }

        ResourceLocation animationId = IronsSpellbooksIntegration.getSpellCastFinishAnimationResource(spellId);
        if (animationId == null) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_finish_missing spell={} anim_state={}",
                    formatEntity(entity), spellId, describeCastingAnimationState(entity));
            stopCastingAnimation(entity, DEFAULT_FADE_TIME);
            return;
        }

        HywLogger.ironMageInfo(LOGGER,
                "[IronMageDebug] {} client_anim_finish spell={} animation_id={} anim_state_before={}",
                formatEntity(entity), spellId, animationId, describeCastingAnimationState(entity));
        playAnimation(entity, animationId);
    }

    /**
     * Returns without logging when the layer is missing or inactive. The adjustment fade gets one
     * tick more than the layer fade, with a floor of 1: fadeTime 4 gives fadeOut(5), so the
     * countdown is 6. The floor keeps a fade time of 0 from asking for a 0-tick fade, which
     * fadeOut would store as "no fade running".
     */
    public static void stopCastingAnimation(LivingEntity entity, int fadeTime) {
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity);
        HywIronSpellAdjustmentModifier adjustmentModifier = getAdjustmentModifier(modifierLayer);
        if (modifierLayer == null || !modifierLayer.isActive()) {
            return;
        }
        if (adjustmentModifier != null) {
            adjustmentModifier.fadeOut(Math.max(1, fadeTime + 1));
        }
        // Replacing the animation with null under a fade-in blends the current pose away over
        // fadeTime ticks.
        modifierLayer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(fadeTime, Ease.INOUTSINE),
                null);
        HywLogger.ironMageInfo(LOGGER,
                "[IronMageDebug] {} client_anim_stop fade={} anim_state_after={}",
                formatEntity(entity), fadeTime, describeCastingAnimationState(entity));
    }

    /**
     * True only when both the layer and the animation it currently holds report active; a layer
     * whose animation has ended counts as inactive.
     */
    public static boolean isCastingAnimationActive(LivingEntity entity) {
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity);
        return modifierLayer != null && modifierLayer.isActive()
                && modifierLayer.getAnimation() != null
                && modifierLayer.getAnimation().isActive();
    }

    /**
     * Builds a key=value string for the debug logs. It stops at the first missing stage, either a
     * non-animated entity or a missing layer, so each log line shows where the chain broke.
     */
    public static String describeCastingAnimationState(LivingEntity entity) {
        if (!(entity instanceof IAnimatedPlayer)) {
            return "animated_player=false";
        }

        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity);
        if (modifierLayer == null) {
            return "animated_player=true,layer=false";
        }

        IAnimation animation = modifierLayer.getAnimation();
        return "animated_player=true,layer=true,layer_active=" + modifierLayer.isActive()
                + ",animation=" + (animation == null ? "null" : animation.getClass().getSimpleName())
                + ",animation_active=" + (animation != null && animation.isActive());
    }

    /**
     * Resets the adjustment fade before anything else, so a new cast starts the look adjustment at
     * full weight even if a previous stop was fading it out.
     */
    private static void playAnimation(LivingEntity entity, ResourceLocation animationId) {
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity);
        if (modifierLayer == null) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_play_failed animation_id={} reason=layer_missing anim_state={}",
                    formatEntity(entity), animationId, describeCastingAnimationState(entity));
            return;
        }
        HywIronSpellAdjustmentModifier adjustmentModifier = getAdjustmentModifier(modifierLayer);
        if (adjustmentModifier != null) {
            adjustmentModifier.resetFadeOut();
        }

        // The pattern match also rejects a null lookup result, so an unknown id and an animation
        // that is not keyframe-based both go down the stop path.
        if (!(PlayerAnimationRegistry.getAnimation(animationId) instanceof KeyframeAnimation animation)) {
            HywLogger.ironMageInfo(LOGGER,
                    "[IronMageDebug] {} client_anim_play_failed animation_id={} reason=registry_missing anim_state={}",
                    formatEntity(entity), animationId, describeCastingAnimationState(entity));
            stopCastingAnimation(entity, DEFAULT_FADE_TIME);
            return;
        }

        // The anonymous player captures the layer's adjustment modifier, so that modifier's fade
        // is tied to this specific animation's stop tick.
        KeyframeAnimationPlayer animationPlayer = new KeyframeAnimationPlayer(animation) {
            @Override
            public void tick() {
                // Start fading out the look adjustment shortly before the animation stops
                if (adjustmentModifier != null && getCurrentTick() == getStopTick() - 2) {
                    // The equality test is true on one tick only. fadeOut also ignores the call if
                    // a fade is already running, such as one started by stopCastingAnimation.
                    adjustmentModifier.fadeOut(3);
                }
                super.tick();
            }
        };
        // Two-tick eased blend into the new animation; the true flag asks for the blend even when
        // no animation was playing before.
        modifierLayer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(2, Ease.INOUTSINE),
                animationPlayer,
                true);
        HywLogger.ironMageInfo(LOGGER,
                "[IronMageDebug] {} client_anim_play_success animation_id={} anim_state_after={}",
                formatEntity(entity), animationId, describeCastingAnimationState(entity));
    }

    /**
     * Returns null for entities without the animated-player interface, or when the slot holds
     * something that is not a ModifierLayer. The unchecked cast assumes the layer's content type
     * is IAnimation.
     */
    @SuppressWarnings("unchecked")
    private static ModifierLayer<IAnimation> getModifierLayer(LivingEntity entity) {
        if (entity instanceof IAnimatedPlayer animatedPlayer) {
            IAnimation animation = animatedPlayer.playerAnimator_getAnimation(SPELL_CAST_ANIMATION);
            if (animation instanceof ModifierLayer<?>) {
                return (ModifierLayer<IAnimation>) animation;
            }
        }
        return null;
    }

    /**
     * Null for a null layer or for any ModifierLayer not built by createAnimationLayer.
     */
    private static HywIronSpellAdjustmentModifier getAdjustmentModifier(ModifierLayer<IAnimation> modifierLayer) {
        if (modifierLayer instanceof SpellCastAnimationLayer spellCastAnimationLayer) {
            return spellCastAnimationLayer.adjustmentModifier;
        }
        return null;
    }

    private static String formatEntity(LivingEntity entity) {
        return entity.getType().toShortString() + "#" + entity.getId();
    }

    /**
     * Computes the extra rotation and offset for one model part, in radians, from the entity's
     * interpolated look angles. Parts other than head and arms get no adjustment.
     */
    private static Optional<AdjustmentModifier.PartModifier> createSpellAdjustment(LivingEntity entity,
            ModifierLayer<IAnimation> animationLayer, String partName, float partialTick) {
        // The head is only adjusted when the playing animation itself rotates it, which is seen as
        // a non-zero head rotation from the layer.
        boolean handleHead = animationLayer.getAnimation() != null
                && !animationLayer.getAnimation().get3DTransform("head", TransformType.ROTATION, partialTick, Vec3f.ZERO).equals(Vec3f.ZERO);
        switch (partName) {
            case "head" -> {
                if (handleHead) {
                    // Head-minus-body yaw, interpolated between last tick and this tick. For
                    // example, a head at 30° and a body at 10° give 20°, or about 0.349 rad of
                    // extra yaw.
                    float headYaw = Mth.lerp(partialTick, entity.yHeadRotO - entity.yBodyRotO,
                            entity.yHeadRot - entity.yBodyRot);
                    return Optional.of(new AdjustmentModifier.PartModifier(
                            new Vec3f(0.0F, headYaw * Mth.DEG_TO_RAD, 0.0F),
                            Vec3f.ZERO));
                }
                return Optional.empty();
            }
            case "rightArm", "leftArm" -> {
                // Arms follow 65% of the look pitch and relative yaw, wrapped into -180..180. A
                // pitch of 40° gives 26°, about 0.454 rad.
                float pitch = Mth.wrapDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot()) * 0.65F);
                float yaw = Mth.wrapDegrees(Mth.lerp(partialTick, entity.yHeadRotO - entity.yBodyRotO,
                        entity.yHeadRot - entity.yBodyRot) * 0.65F);
                Vec3f positionAdjustment = Vec3f.ZERO;
                // Rotates the arm's animated pivot position by the same pitch (sign flipped) and
                // yaw, and returns only the difference. The arm pivot therefore moves with the
                // turn instead of only spinning in place.
                if (animationLayer.getAnimation() != null) {
                    Vec3f currentPosition = animationLayer.getAnimation().get3DTransform(partName,
                            TransformType.POSITION, partialTick, Vec3f.ZERO);
                    Vec3 rotatedPosition = new Vec3(
                            currentPosition.getX(),
                            currentPosition.getY(),
                            currentPosition.getZ())
                            .xRot(-pitch * Mth.DEG_TO_RAD)
                            .yRot(yaw * Mth.DEG_TO_RAD);
                    positionAdjustment = new Vec3f(
                            (float) (rotatedPosition.x - currentPosition.getX()),
                            (float) (rotatedPosition.y - currentPosition.getY()),
                            (float) (rotatedPosition.z - currentPosition.getZ()));
                }
                return Optional.of(new AdjustmentModifier.PartModifier(
                        new Vec3f(pitch * Mth.DEG_TO_RAD, yaw * Mth.DEG_TO_RAD, 0.0F),
                        positionAdjustment));
            }
            default -> {
                return Optional.empty();
            }
        }
    }

    /**
     * Inserts the adjustment modifier at index 0. Its lambda captures this layer, so every
     * adjustment reads whatever animation the layer holds at render time.
     */
    private static final class SpellCastAnimationLayer extends ModifierLayer<IAnimation> {
        private final HywIronSpellAdjustmentModifier adjustmentModifier;

        private SpellCastAnimationLayer(LivingEntity entity) {
            adjustmentModifier = new HywIronSpellAdjustmentModifier(
                    (partName, partialTick) -> createSpellAdjustment(entity, this, partName, partialTick));
            addModifier(adjustmentModifier, 0);
        }
    }

    /**
     * Wraps the layer's animation and adds the transformFunction result, weighted by getFadeIn
     * times getFadeOut. instructedFadeOut is the fade length, and remainingFadeOut counts it down
     * once per tick.
     */
    private static final class HywIronSpellAdjustmentModifier extends AbstractModifier {
        private final BiFunction<String, Float, Optional<AdjustmentModifier.PartModifier>> transformFunction;
        private int instructedFadeOut;
        private int remainingFadeOut;

        private HywIronSpellAdjustmentModifier(
                BiFunction<String, Float, Optional<AdjustmentModifier.PartModifier>> transformFunction) {
            this.transformFunction = transformFunction;
        }

        @Override
        public void tick() {
            // The wrapped animation is ticked first. The countdown then runs; for example,
            // fadeOut(3) sets it to 4, which goes 3, 2, 1, 0. At 0 the length is cleared, so a
            // later fadeOut call is accepted again.
            super.tick();
            if (remainingFadeOut > 0) {
                remainingFadeOut--;
                if (remainingFadeOut <= 0) {
                    instructedFadeOut = 0;
                }
            }
        }

        /**
         * Ignored while a fade is in progress. The countdown starts one above the length, so the
         * first tick after the call still renders at full weight: at 4 with length 3, (4 - 0.5) /
         * 3 is clamped to 1.
         */
        private void fadeOut(int fadeOut) {
            if (instructedFadeOut == 0) {
                instructedFadeOut = fadeOut;
                remainingFadeOut = fadeOut + 1;
            }
        }

        private void resetFadeOut() {
            instructedFadeOut = 0;
            remainingFadeOut = 0;
        }

        @Override
        public Vec3f get3DTransform(String modelName, TransformType type, float partialTick, Vec3f value0) {
            // The part adjustment is computed on each transform query for the part. Parts with no
            // adjustment fall through to the wrapped animation unchanged.
            Optional<AdjustmentModifier.PartModifier> partModifier = transformFunction.apply(modelName, partialTick);
            if (partModifier.isEmpty()) {
                return super.get3DTransform(modelName, type, partialTick, value0);
            }
            Vec3f modifiedVector = super.get3DTransform(modelName, type, partialTick, value0);
            return transformVector(modifiedVector, type, partModifier.get(), getFadeIn(partialTick) * getFadeOut(partialTick));
        }

        /**
         * Ramps the adjustment in from 0 at tick 0 up to 1 at the animation's beginTick. For
         * example, with beginTick 10, tick 4 and partial 0.5, the weight is 0.45. Anything that is
         * not a keyframe player gets full weight.
         */
        private float getFadeIn(float partialTick) {
            IAnimation animation = getAnim();
            if (animation instanceof KeyframeAnimationPlayer player) {
                float currentTick = player.getTick() + partialTick;
                float fadeIn = currentTick / player.getData().beginTick;
                return Math.min(fadeIn, 1.0F);
            }
            return 1.0F;
        }

        private float getFadeOut(float partialTick) {
            // An explicit countdown takes priority. With a length of 3, a countdown of 2 and
            // partial 0.5, the weight is 1.5 / 3 = 0.5.
            if (remainingFadeOut > 0 && instructedFadeOut > 0) {
                float current = Math.max(remainingFadeOut - partialTick, 0.0F);
                return Math.min(current / instructedFadeOut, 1.0F);
            }

            // Otherwise the adjustment fades from 1 at endTick to 0 at stopTick. With endTick 20,
            // stopTick 30 and tick 25, the weight is 5 / 10 = 0.5. Before endTick the ratio
            // exceeds 1 and is clamped, and a zero-length tail keeps full weight.
            IAnimation animation = getAnim();
            if (animation instanceof KeyframeAnimationPlayer player) {
                float currentTick = player.getTick() + partialTick;
                float position = -1.0F * (currentTick - player.getData().stopTick);
                float length = player.getData().stopTick - player.getData().endTick;
                if (length > 0.0F) {
                    return Math.min(position / length, 1.0F);
                }
            }
            return 1.0F;
        }

        /**
         * Only position and rotation are adjusted; any other transform type, such as scale, passes
         * through untouched.
         */
        private Vec3f transformVector(Vec3f vector, TransformType type,
                AdjustmentModifier.PartModifier partModifier, float fade) {
            return switch (type) {
                case POSITION -> vector.add(partModifier.offset().scale(fade));
                case ROTATION -> vector.add(partModifier.rotation().scale(fade));
                default -> vector;
            };
        }
    }
}
