/*
 * Drives third-person gun poses for client-side combat NPCs by feeding keyframe clips from the
 * held gun's player-animator asset into four modifier layers looked up on the entity by id. On
 * each call, playAnimation checks the gun and pose and resets per-entity state when the gun key
 * changes. It then smooths movement, picks lower and upper loop clips and keeps the lower,
 * loop-upper and rotation layers playing. Gun event listeners registered by init put one-shot
 * fire, reload and melee clips on the once-upper layer, and a draw fades the gun layers out.
 * Smoothing and hysteresis state is shared across calls through HywTaczAnimationStateAccess, and
 * applyManualPitchPose separately tilts the head and arms of a HumanoidModel by the entity's
 * pitch.
 */
package minelio.hundred_years_war.client.utils;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.event.common.GunDrawEvent;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunMeleeEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.compat.playeranimator.animation.PlayerAnimatorAssetManager;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

import minelio.hundred_years_war.main.entity.entities.BaseTaczCombatEntity;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public final class HywTaczNpcAnimationCompat {
    /**
     * Layer ids passed to playerAnimator_getAnimation; if the entity has no ModifierLayer under
     * one of these ids, every play and stop call for that layer does nothing.
     */
    public static final ResourceLocation LOWER_ANIMATION = ResourceLocation.fromNamespaceAndPath("tacz", "lower_animation");
    public static final ResourceLocation LOOP_UPPER_ANIMATION = ResourceLocation.fromNamespaceAndPath("tacz", "loop_upper_animation");
    public static final ResourceLocation ONCE_UPPER_ANIMATION = ResourceLocation.fromNamespaceAndPath("tacz", "once_upper_animation");
    public static final ResourceLocation ROTATION_ANIMATION = ResourceLocation.fromNamespaceAndPath("tacz", "rotation");

    /**
     * Priorities rise in the order lower, loop upper, once upper, rotation.
     */
    public static final int LOWER_LAYER_PRIORITY = 93;
    public static final int LOOP_UPPER_LAYER_PRIORITY = 94;
    public static final int ONCE_UPPER_LAYER_PRIORITY = 95;
    public static final int ROTATION_LAYER_PRIORITY = 96;

    private static final boolean ENABLE_TACZ_NPC_PLAYER_ANIMATOR = true;
    private static final boolean ENABLE_TACZ_NPC_PLAYER_ANIMATOR_BODY_YAW = false;
    private static final boolean ENABLE_TACZ_NPC_PLAYER_ANIMATOR_PITCH = false;
    private static final boolean ENABLE_TACZ_NPC_MANUAL_MODEL_PITCH = true;

    /**
     * Fade lengths given to AbstractFadeModifier.standardFadeIn. DEFAULT_FADE_TIME is used for
     * loop changes and stops, and the shorter value for one-shot clips that are forced to restart.
     */
    private static final int DEFAULT_FADE_TIME = 8;
    private static final int ONCE_ANIMATION_RESTART_FADE_TIME = 2;
    /**
     * Hysteresis pair: the smoothed amount must pass 0.08 to start the walk state, but once
     * walking it stays on until the amount drops to 0.03 or below, so values hovering near one
     * threshold don't flicker between clips.
     */
    private static final float MOVE_START_THRESHOLD = 0.08F;
    private static final float MOVE_STOP_THRESHOLD = 0.03F;
    /**
     * Lerp factors applied once per call, moving 35% (movement) or 30% (playback speed) of the way
     * from the stored value toward the new target.
     */
    private static final float MOVEMENT_SMOOTHING = 0.35F;
    private static final float MOVEMENT_PLAYBACK_SMOOTHING = 0.30F;
    /**
     * A horizontal step of 0.175 blocks between the previous and current position maps to playback
     * speed 1.0. For example, a 0.35 step gives 2.0, which is clamped to the 1.2 maximum.
     */
    private static final float MOVEMENT_ANIMATION_REFERENCE_SPEED = 0.175F;
    private static final float MOVEMENT_ANIMATION_MIN_PLAYBACK_SPEED = 0.2F;
    private static final float MOVEMENT_ANIMATION_MAX_PLAYBACK_SPEED = 1.2F;
    /**
     * Squared distance, so steps shorter than 0.001 blocks are treated as having no usable
     * direction.
     */
    private static final double MOVEMENT_DIRECTION_MIN_DISTANCE_SQR = 0.000001D;
    /**
     * Dot product of the movement direction with the body's forward vector. Backward starts below
     * -0.25 and, once on, holds until the dot reaches -0.05 or above.
     */
    private static final float BACKWARD_MOVEMENT_START_DOT = -0.25F;
    private static final float BACKWARD_MOVEMENT_STOP_DOT = -0.05F;
    /**
     * Read once from a JVM system property, with -1 when it is not set.
     */
    private static final int DEBUG_ENTITY_ID = Integer.getInteger("hundredyearswar.debugTaczNpcAnimationEntityId", -1);

    /**
     * Resolved once when the class loads; if the lookup fails this is null and getAnimation
     * returns empty for every clip.
     */
    private static final Method GET_ANIMATIONS_METHOD = resolveGetAnimationsMethod();

    /**
     * Keeps the four event listeners from being registered more than once.
     */
    private static boolean initialized;

    private HywTaczNpcAnimationCompat() {
    }

    /**
     * The flag is set only after the runtime check passes, so a call made while the runtime is
     * unavailable leaves init free to register on a later call.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        if (!isAnimationPlaybackEnabled()) {
            return;
        }

        initialized = true;
        NeoForge.EVENT_BUS.addListener(HywTaczNpcAnimationCompat::onFire);
        NeoForge.EVENT_BUS.addListener(HywTaczNpcAnimationCompat::onReload);
        NeoForge.EVENT_BUS.addListener(HywTaczNpcAnimationCompat::onMelee);
        NeoForge.EVENT_BUS.addListener(HywTaczNpcAnimationCompat::onDraw);
    }

    /**
     * Needs both TACZ and the player-animator interface that getModifierLayer casts to.
     * isClassPresent loads without initializing, so the check runs no static code.
     */
    public static boolean isRuntimeAvailable() {
        return TaczIntegration.isModLoaded()
                && isClassPresent("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
    }

    public static boolean isAnimationPlaybackEnabled() {
        return isRuntimeAvailable();
    }

    /**
     * Uses the same gun, pose and asset checks as playAnimation, so it is true only in the cases
     * where playAnimation keeps the layers playing rather than clearing them.
     */
    public static boolean shouldSuppressVanillaThirdPersonPose(BaseTaczCombatEntity entity) {
        if (entity == null) {
            return false;
        }
        if (!isAnimationPlaybackEnabled()) {
            return false;
        }

        ItemStack gunStack = entity.getMainHandItem();
        if (!TaczIntegration.isGunItem(gunStack)) {
            return false;
        }
        if (entity.getPose() == Pose.SLEEPING || entity.onClimbable() || entity.isSwimming() || entity.getPose() == Pose.FALL_FLYING) {
            return false;
        }

        return TimelessAPI.getGunDisplay(gunStack)
                .map(HywTaczNpcAnimationCompat::hasPlayerAnimatorAsset)
                .orElse(false);
    }

    /**
     * The layer starts with no animation; the AdjustmentModifier asks TaczRotationModifier for a
     * per-part adjustment by part name.
     */
    public static ModifierLayer<IAnimation> createRotationLayer(LivingEntity entity) {
        return new ModifierLayer<>(null, new AdjustmentModifier(new TaczRotationModifier(entity)));
    }

    /**
     * limbSwingAmount drives walk detection. Every rejection path calls clearAnimationState with
     * an empty key, so the next valid gun's key differs from "" and triggers the reset below.
     */
    public static void playAnimation(BaseTaczCombatEntity entity, float limbSwingAmount) {
        if (!entity.level().isClientSide()) {
            return;
        }

        ItemStack gunStack = entity.getMainHandItem();
        if (!TaczIntegration.isGunItem(gunStack)) {
            clearAnimationState(entity, "", DEFAULT_FADE_TIME);
            return;
        }
        if (entity.getPose() == Pose.SLEEPING || entity.onClimbable() || entity.isSwimming() || entity.getPose() == Pose.FALL_FLYING) {
            clearAnimationState(entity, "", DEFAULT_FADE_TIME);
            return;
        }

        TimelessAPI.getGunDisplay(gunStack).ifPresentOrElse(display -> {
            if (!hasPlayerAnimatorAsset(display)) {
                clearAnimationState(entity, "", DEFAULT_FADE_TIME);
                return;
            }

            String animationKey = buildAnimationKey(gunStack, display);
            // A new key means a different item, asset, animation or fixed-hand flag. Movement
            // smoothing restarts from 0, speed from 1.0 and the backward flag from false, and all
            // four layers fade out over 4 ticks so clips from the old asset don't linger. Entities
            // without the state interface skip this reset.
            if (entity instanceof HywTaczAnimationStateAccess stateAccess && !animationKey.equals(stateAccess.hyw$getTaczAnimationGunKey())) {
                stateAccess.hyw$setTaczAnimationGunKey(animationKey);
                stateAccess.hyw$setTaczSmoothedMovementAmount(0.0F);
                stateAccess.hyw$setTaczMovingAnimationActive(false);
                stateAccess.hyw$setTaczMovementAnimationPlaybackSpeed(1.0F);
                stateAccess.hyw$setTaczMovingBackward(false);
                stopAllAnimations(entity, 4);
            }

            // Order matters: getSmoothedMovementAmount stores the moving flag that the playback
            // speed and both clip-name choices read through isMovingAnimationActive.
            float movementAmount = getSmoothedMovementAmount(entity, limbSwingAmount);
            float movementPlaybackSpeed = getSignedMovementAnimationPlaybackSpeed(entity, movementAmount);
            float aimingProgress = IGunOperator.fromLivingEntity(entity).getSynAimingProgress();
            String lowerAnimation = getLowerAnimationName(entity, movementAmount);
            String upperAnimation = getLoopUpperAnimationName(entity, movementAmount, aimingProgress);
            logTaczAnimationState(entity, display, limbSwingAmount, movementAmount, movementPlaybackSpeed, aimingProgress, lowerAnimation, upperAnimation);
            playRotationAnimation(entity, display);
            // Only walk, run and crouch-walk clips take the signed movement speed, which is
            // negative while moving backward; the other clips play at 1.0.
            playLoopAnimation(entity, display, LOWER_ANIMATION, lowerAnimation, getLoopAnimationPlaybackSpeed(lowerAnimation, movementPlaybackSpeed));
            playLoopAnimation(entity, display, LOOP_UPPER_ANIMATION, upperAnimation, getLoopAnimationPlaybackSpeed(upperAnimation, movementPlaybackSpeed));
        }, () -> clearAnimationState(entity, "", DEFAULT_FADE_TIME));
    }

    /**
     * Also clears the rotation layer, unlike the draw handler.
     */
    public static void stopAllAnimations(LivingEntity entity, int fadeTime) {
        stopAnimation(entity, LOWER_ANIMATION, fadeTime);
        stopAnimation(entity, LOOP_UPPER_ANIMATION, fadeTime);
        stopAnimation(entity, ONCE_UPPER_ANIMATION, fadeTime);
        stopAnimation(entity, ROTATION_ANIMATION, fadeTime);
    }

    /**
     * Runs on the client for this NPC type only. Any aiming progress above 0 picks the aim
     * variant, and forceRestart makes each shot restart the clip even if the last one is still
     * playing.
     */
    private static void onFire(GunFireEvent event) {
        if (event.getLogicalSide().isServer()) {
            return;
        }
        if (!(event.getShooter() instanceof BaseTaczCombatEntity entity)) {
            return;
        }
        if (IGun.getIGunOrNull(event.getGunItemStack()) == null) {
            return;
        }

        TimelessAPI.getGunDisplay(event.getGunItemStack()).ifPresent(display -> {
            float aimingProgress = IGunOperator.fromLivingEntity(entity).getSynAimingProgress();
            String animationName = aimingProgress > 0 ? "aim_fire_upper" : "normal_fire_upper";
            playOnceAnimation(entity, display, ONCE_UPPER_ANIMATION, animationName, true);
        });
    }

    /**
     * Reload always forces a restart of the once-upper clip with the short fade.
     */
    private static void onReload(GunReloadEvent event) {
        if (event.getLogicalSide().isServer()) {
            return;
        }
        if (!(event.getEntity() instanceof BaseTaczCombatEntity entity)) {
            return;
        }
        if (IGun.getIGunOrNull(event.getGunItemStack()) == null) {
            return;
        }

        TimelessAPI.getGunDisplay(event.getGunItemStack())
                .ifPresent(display -> playOnceAnimation(entity, display, ONCE_UPPER_ANIMATION, "reload_upper", true));
    }

    /**
     * Picks one of three melee clips uniformly at random. It passes forceRestart false, so a melee
     * swing already in progress is not cut off by another.
     */
    private static void onMelee(GunMeleeEvent event) {
        if (event.getLogicalSide().isServer()) {
            return;
        }
        if (!(event.getShooter() instanceof BaseTaczCombatEntity entity)) {
            return;
        }
        if (IGun.getIGunOrNull(event.getGunItemStack()) == null) {
            return;
        }

        String animationName = switch (entity.getRandom().nextInt(3)) {
            case 0 -> "melee_upper";
            case 1 -> "melee_2_upper";
            default -> "melee_3_upper";
        };
        TimelessAPI.getGunDisplay(event.getGunItemStack())
                .ifPresent(display -> playOnceAnimation(entity, display, ONCE_UPPER_ANIMATION, animationName, false));
    }

    /**
     * Reacts when either the new or the previous item is a gun. The rotation layer keeps playing,
     * and the next playAnimation call fades the loop clips back in.
     */
    private static void onDraw(GunDrawEvent event) {
        if (event.getLogicalSide().isServer()) {
            return;
        }
        if (!(event.getEntity() instanceof BaseTaczCombatEntity entity)) {
            return;
        }
        if (!(event.getCurrentGunItem().getItem() instanceof IGun) && !(event.getPreviousGunItem().getItem() instanceof IGun)) {
            return;
        }

        stopAnimation(entity, LOWER_ANIMATION, DEFAULT_FADE_TIME);
        stopAnimation(entity, LOOP_UPPER_ANIMATION, DEFAULT_FADE_TIME);
        stopAnimation(entity, ONCE_UPPER_ANIMATION, DEFAULT_FADE_TIME);
    }

    private static void playRotationAnimation(BaseTaczCombatEntity entity, GunDisplayInstance display) {
        // Keeps an active player under the rotation layer's AdjustmentModifier. If the asset has
        // no clip named "empty", getAnimation is empty and the layer is left as it is.
        playLoopAnimation(entity, display, ROTATION_ANIMATION, "empty", 1.0F);
    }

    /**
     * Precedence is riding, then sprinting, then walking, then idle. Sprinting while crouched uses
     * the crouch-walk clip instead of run.
     */
    private static String getLowerAnimationName(BaseTaczCombatEntity entity, float movementAmount) {
        if (entity.getVehicle() != null) {
            return "ride_lower";
        }
        if (entity.isSprinting()) {
            return entity.getPose() == Pose.CROUCHING ? "crouch_walk_lower" : "run_lower";
        }
        if (isMovingAnimationActive(entity, movementAmount)) {
            return entity.getPose() == Pose.CROUCHING ? "crouch_walk_lower" : "walk_lower";
        }
        return entity.getPose() == Pose.CROUCHING ? "crouch_lower" : "hold_lower";
    }

    /**
     * Any aiming progress above 0 overrides movement and gives aim_upper, which plays at fixed
     * speed since it is not a movement clip.
     */
    private static String getLoopUpperAnimationName(BaseTaczCombatEntity entity, float movementAmount, float aimingProgress) {
        if (aimingProgress <= 0.0F) {
            if (entity.isSprinting()) {
                return entity.getPose() == Pose.CROUCHING ? "crouch_walk_upper" : "run_upper";
            }
            if (isMovingAnimationActive(entity, movementAmount)) {
                return entity.getPose() == Pose.CROUCHING ? "crouch_walk_upper" : "walk_upper";
            }
            return "hold_upper";
        }
        return "aim_upper";
    }

    /**
     * If the layer is already actively playing a clip of the same name, only its speed is updated
     * so the loop isn't restarted. A different name, or nothing active, fades the new clip in over
     * DEFAULT_FADE_TIME.
     */
    private static void playLoopAnimation(LivingEntity entity, GunDisplayInstance display, ResourceLocation dataId, String animationName, float playbackSpeed) {
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity, dataId);
        if (modifierLayer == null) {
            return;
        }

        getAnimation(display, animationName).ifPresent(keyframeAnimation -> {
            IAnimation currentAnimation = modifierLayer.getAnimation();
            if (currentAnimation instanceof KeyframeAnimationPlayer animationPlayer && animationPlayer.isActive()) {
                // The current clip's name comes from the keyframe data's extraData. A missing name
                // becomes "<unknown>", which never equals a requested name, so the clip is
                // replaced with a fade.
                Object extraDataName = animationPlayer.getData().extraData.get("name");
                String currentName = extraDataName instanceof String name ? name : "<unknown>";
                if (animationName.equals(currentName)) {
                    // A player of the plain library type can't change speed in place, so it is
                    // swapped without a fade for an adjustable one at the same clip.
                    if (animationPlayer instanceof HywAdjustableSpeedKeyframeAnimationPlayer adjustablePlayer) {
                        adjustablePlayer.hyw$setPlaybackSpeed(playbackSpeed);
                    } else {
                        modifierLayer.setAnimation(createLoopAnimationPlayer(keyframeAnimation, playbackSpeed));
                    }
                    return;
                }
                logLoopAnimationTransition(entity, dataId, currentName, animationName);
            } else {
                logLoopAnimationTransition(entity, dataId, "<none>", animationName);
            }

            AbstractFadeModifier fadeModifier = AbstractFadeModifier.standardFadeIn(DEFAULT_FADE_TIME, Ease.INOUTSINE);
            modifierLayer.replaceAnimationWithFade(fadeModifier, createLoopAnimationPlayer(keyframeAnimation, playbackSpeed));
        });
    }

    /**
     * When forceRestart is false and the layer already has an active animation, the request is
     * dropped. Otherwise the clip replaces whatever is playing, with the 2-tick fade when forced
     * and the 8-tick fade when not.
     */
    private static void playOnceAnimation(LivingEntity entity, GunDisplayInstance display, ResourceLocation dataId, String animationName, boolean forceRestart) {
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity, dataId);
        if (modifierLayer == null) {
            return;
        }

        getAnimation(display, animationName).ifPresent(keyframeAnimation -> {
            IAnimation animation = modifierLayer.getAnimation();
            if (!forceRestart && animation != null && animation.isActive()) {
                return;
            }

            int fadeTime = forceRestart ? ONCE_ANIMATION_RESTART_FADE_TIME : DEFAULT_FADE_TIME;
            AbstractFadeModifier fadeModifier = AbstractFadeModifier.standardFadeIn(fadeTime, Ease.INOUTSINE);
            modifierLayer.replaceAnimationWithFade(fadeModifier, new KeyframeAnimationPlayer(keyframeAnimation));
        });
    }

    /**
     * Fades the layer to no animation. Layers that are missing or already inactive are skipped, so
     * repeated stop calls don't start new fades.
     */
    private static void stopAnimation(LivingEntity entity, ResourceLocation dataId, int fadeTime) {
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity, dataId);
        if (modifierLayer == null || !modifierLayer.isActive()) {
            return;
        }

        AbstractFadeModifier fadeModifier = AbstractFadeModifier.standardFadeIn(fadeTime, Ease.INOUTSINE);
        modifierLayer.replaceAnimationWithFade(fadeModifier, null);
    }

    /**
     * Returns null when the entity is not an IAnimatedPlayer or the id holds no ModifierLayer;
     * every caller treats null as nothing to do.
     */
    private static ModifierLayer<IAnimation> getModifierLayer(LivingEntity entity, ResourceLocation dataId) {
        if (!(entity instanceof IAnimatedPlayer animatedPlayer)) {
            return null;
        }

        IAnimation animation = animatedPlayer.playerAnimator_getAnimation(dataId);
        if (animation instanceof ModifierLayer<?> modifierLayer) {
            // The layer's type argument is erased at runtime, so it is cast to IAnimation to allow
            // setAnimation calls.
            @SuppressWarnings("unchecked")
            ModifierLayer<IAnimation> typedLayer = (ModifierLayer<IAnimation>) modifierLayer;
            return typedLayer;
        }
        return null;
    }

    /**
     * Returns empty when the gun has no registered asset, the reflective method could not be
     * resolved, or the call throws; callers then leave the layer unchanged.
     */
    private static Optional<KeyframeAnimation> getAnimation(GunDisplayInstance display, String animationName) {
        if (!hasPlayerAnimatorAsset(display) || GET_ANIMATIONS_METHOD == null) {
            return Optional.empty();
        }
        try {
            return (Optional<KeyframeAnimation>) GET_ANIMATIONS_METHOD.invoke(
                    PlayerAnimatorAssetManager.get(),
                    display.getPlayerAnimator3rd(),
                    animationName
            );
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Requires both a third-person animator id on the display and an entry for it in the asset
     * manager.
     */
    private static boolean hasPlayerAnimatorAsset(GunDisplayInstance display) {
        ResourceLocation animator3rd = display.getPlayerAnimator3rd();
        return animator3rd != null && PlayerAnimatorAssetManager.get().containsKey(animator3rd);
    }

    // getAnimations is not publicly accessible, so it is looked up reflectively.
    private static Method resolveGetAnimationsMethod() {
        try {
            Method method = PlayerAnimatorAssetManager.class.getDeclaredMethod("getAnimations", ResourceLocation.class, String.class);
            method.setAccessible(true);
            return method;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Every call in this file passes an empty gunKey, so a later valid gun always counts as a key
     * change in playAnimation.
     */
    private static void clearAnimationState(LivingEntity entity, String gunKey, int fadeTime) {
        if (entity instanceof HywTaczAnimationStateAccess stateAccess) {
            stateAccess.hyw$setTaczAnimationGunKey(gunKey);
            stateAccess.hyw$setTaczSmoothedMovementAmount(0.0F);
            stateAccess.hyw$setTaczMovingAnimationActive(false);
            stateAccess.hyw$setTaczMovementAnimationPlaybackSpeed(1.0F);
            stateAccess.hyw$setTaczMovingBackward(false);
        }
        stopAllAnimations(entity, fadeTime);
    }

    /**
     * Adds the interpolated pitch to xRot instead of setting it, so the result stacks on whatever
     * rotation the model holds when this runs. For example, a pitch of 30 degrees adds about 0.524
     * radians. Arms stay untouched for guns whose display uses a fixed third-person hand.
     */
    public static void applyManualPitchPose(BaseTaczCombatEntity entity, HumanoidModel<?> model, float partialTick) {
        if (!TaczIntegration.isGunItem(entity.getMainHandItem())) {
            return;
        }
        if (entity.getPose() == Pose.SLEEPING || entity.onClimbable() || entity.isSwimming() || entity.getPose() == Pose.FALL_FLYING) {
            return;
        }

        // Wrapping keeps the blended pitch between -180 and 180 degrees before conversion to
        // radians.
        float pitch = Mth.wrapDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot()));
        float pitchRad = pitch * 0.017453292F;
        model.head.xRot += pitchRad;
        // The hat layer copies the head's final pose so the two stay aligned.
        model.hat.copyFrom(model.head);

        boolean fixedHand = TimelessAPI.getGunDisplay(entity.getMainHandItem())
                .map(GunDisplayInstance::is3rdFixedHand)
                .orElse(false);
        if (!fixedHand) {
            model.rightArm.xRot += pitchRad;
            model.leftArm.xRot += pitchRad;
        }

        // Logs at most every fifth tick, and only for entities that pass shouldLogTaczAnimation.
        if (shouldLogTaczAnimation(entity) && entity.tickCount % 5 == 0) {
            HywLogger.taczNpcAnimationInfo(
                    HywLogger.LOGGER,
                    "TaczNpcAnimDebug | phase=manual_pitch | entity={}#{} | partial={} | pitch={} | fixedHand={} | headX={} | rightArmX={} | leftArmX={}",
                    entity.getType().toShortString(),
                    entity.getId(),
                    fmt(partialTick),
                    fmt(pitch),
                    fixedHand,
                    fmt(model.head.xRot / 0.017453292F),
                    fmt(model.rightArm.xRot / 0.017453292F),
                    fmt(model.leftArm.xRot / 0.017453292F)
            );
        }
    }

    /**
     * Negative input is clamped to 0. Example: stored 0 and input 0.5 gives 0.175, which passes
     * 0.08 and starts moving. Inputs of 0 afterward decay it to 0.114, 0.074, 0.048, 0.031 (still
     * moving, since it is above 0.03), then 0.020, which stops it. Without the state interface the
     * raw value is returned unsmoothed.
     */
    private static float getSmoothedMovementAmount(BaseTaczCombatEntity entity, float limbSwingAmount) {
        float targetMovementAmount = Math.max(0.0F, limbSwingAmount);
        if (!(entity instanceof HywTaczAnimationStateAccess stateAccess)) {
            return targetMovementAmount;
        }

        float smoothedMovementAmount = Mth.lerp(MOVEMENT_SMOOTHING, stateAccess.hyw$getTaczSmoothedMovementAmount(), targetMovementAmount);
        stateAccess.hyw$setTaczSmoothedMovementAmount(smoothedMovementAmount);

        boolean moving = stateAccess.hyw$isTaczMovingAnimationActive()
                ? smoothedMovementAmount > MOVE_STOP_THRESHOLD
                : smoothedMovementAmount > MOVE_START_THRESHOLD;
        stateAccess.hyw$setTaczMovingAnimationActive(moving);
        return smoothedMovementAmount;
    }

    /**
     * Prefers the stored hysteresis flag and falls back to the start threshold only for entities
     * without stored state.
     */
    private static boolean isMovingAnimationActive(BaseTaczCombatEntity entity, float movementAmount) {
        if (entity instanceof HywTaczAnimationStateAccess stateAccess) {
            return stateAccess.hyw$isTaczMovingAnimationActive();
        }
        return movementAmount > MOVE_START_THRESHOLD;
    }

    /**
     * Smoothing happens on the unsigned speed and the sign is applied afterward, so the stored
     * speed stays positive and turning to walk backward flips direction at once.
     */
    private static float getSignedMovementAnimationPlaybackSpeed(BaseTaczCombatEntity entity, float movementAmount) {
        float playbackSpeed = getMovementAnimationPlaybackSpeed(entity, movementAmount);
        return isMovingBackward(entity, movementAmount) ? -playbackSpeed : playbackSpeed;
    }

    /**
     * Example: stored 1.0 and target 0.5 gives 1.0 + 0.3 × (0.5 − 1.0) = 0.85, which is stored for
     * the next call.
     */
    private static float getMovementAnimationPlaybackSpeed(BaseTaczCombatEntity entity, float movementAmount) {
        float targetPlaybackSpeed = resolveMovementAnimationPlaybackSpeed(entity, movementAmount);
        if (!(entity instanceof HywTaczAnimationStateAccess stateAccess)) {
            return targetPlaybackSpeed;
        }

        float playbackSpeed = Mth.lerp(
                MOVEMENT_PLAYBACK_SMOOTHING,
                stateAccess.hyw$getTaczMovementAnimationPlaybackSpeed(),
                targetPlaybackSpeed
        );
        stateAccess.hyw$setTaczMovementAnimationPlaybackSpeed(playbackSpeed);
        return playbackSpeed;
    }

    /**
     * Uses the actual horizontal displacement since the previous tick. Example: dx 0.1 and dz 0
     * gives 0.1 / 0.175 ≈ 0.57. A zero step while the moving flag is still on clamps up to 0.2.
     * When not moving, the target is 1.0.
     */
    private static float resolveMovementAnimationPlaybackSpeed(BaseTaczCombatEntity entity, float movementAmount) {
        if (!isMovingAnimationActive(entity, movementAmount)) {
            return 1.0F;
        }

        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        float horizontalDistance = (float) Math.sqrt(dx * dx + dz * dz);
        float playbackSpeed = horizontalDistance / MOVEMENT_ANIMATION_REFERENCE_SPEED;
        return Mth.clamp(playbackSpeed, MOVEMENT_ANIMATION_MIN_PLAYBACK_SPEED, MOVEMENT_ANIMATION_MAX_PLAYBACK_SPEED);
    }

    /**
     * Clears the stored backward flag whenever the entity is not walking or the step is too short
     * to give a direction, so stale backward state can't carry over.
     */
    private static boolean isMovingBackward(BaseTaczCombatEntity entity, float movementAmount) {
        if (!isMovingAnimationActive(entity, movementAmount)) {
            setMovingBackward(entity, false);
            return false;
        }

        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        double distanceSqr = dx * dx + dz * dz;
        if (distanceSqr < MOVEMENT_DIRECTION_MIN_DISTANCE_SQR) {
            setMovingBackward(entity, false);
            return false;
        }

        double distance = Math.sqrt(distanceSqr);
        float bodyYaw = entity.getVisualBodyRotCurrent();
        float bodyYawRad = bodyYaw * 0.017453292F;
        // Forward for a body yaw of 0 is (0, 1), the +Z direction. A step of dz = -0.1 then gives
        // a dot of -1, which counts as backward.
        double forwardX = -Mth.sin(bodyYawRad);
        double forwardZ = Mth.cos(bodyYawRad);
        // Dividing by the distance makes this the cosine between the step and facing. The clamp
        // absorbs rounding just outside [-1, 1].
        float forwardDot = Mth.clamp((float) ((dx * forwardX + dz * forwardZ) / distance), -1.0F, 1.0F);

        if (entity instanceof HywTaczAnimationStateAccess stateAccess) {
            boolean movingBackward = stateAccess.hyw$isTaczMovingBackward()
                    ? forwardDot < BACKWARD_MOVEMENT_STOP_DOT
                    : forwardDot < BACKWARD_MOVEMENT_START_DOT;
            stateAccess.hyw$setTaczMovingBackward(movingBackward);
            return movingBackward;
        }

        return forwardDot < BACKWARD_MOVEMENT_START_DOT;
    }

    private static void setMovingBackward(BaseTaczCombatEntity entity, boolean movingBackward) {
        if (entity instanceof HywTaczAnimationStateAccess stateAccess) {
            stateAccess.hyw$setTaczMovingBackward(movingBackward);
        }
    }

    /**
     * Non-movement clips such as hold, crouch, ride and aim always play at normal speed.
     */
    private static float getLoopAnimationPlaybackSpeed(String animationName, float movementPlaybackSpeed) {
        return isMovementLoopAnimation(animationName) ? movementPlaybackSpeed : 1.0F;
    }

    private static boolean isMovementLoopAnimation(String animationName) {
        return "walk_lower".equals(animationName)
                || "walk_upper".equals(animationName)
                || "run_lower".equals(animationName)
                || "run_upper".equals(animationName)
                || "crouch_walk_lower".equals(animationName)
                || "crouch_walk_upper".equals(animationName);
    }

    /**
     * hyw$setPlaybackSpeed returns the player itself, which lets the new player be created and
     * configured in one expression.
     */
    private static HywAdjustableSpeedKeyframeAnimationPlayer createLoopAnimationPlayer(KeyframeAnimation keyframeAnimation, float playbackSpeed) {
        return new HywAdjustableSpeedKeyframeAnimationPlayer(keyframeAnimation).hyw$setPlaybackSpeed(playbackSpeed);
    }

    /**
     * Single gate consulted by every debug log path in this file.
     */
    private static boolean shouldLogTaczAnimation(LivingEntity entity) {
        return false;
    }

    private static void logTaczAnimationState(
            BaseTaczCombatEntity entity,
            GunDisplayInstance display,
            float rawMovementAmount,
            float movementAmount,
            float movementPlaybackSpeed,
            float aimingProgress,
            String lowerAnimation,
            String upperAnimation
    ) {
        // Limits state logging to every fifth tick of the entity.
        if (!shouldLogTaczAnimation(entity) || entity.tickCount % 5 != 0) {
            return;
        }

        boolean movingActive = false;
        boolean movingBackward = false;
        if (entity instanceof HywTaczAnimationStateAccess stateAccess) {
            movingActive = stateAccess.hyw$isTaczMovingAnimationActive();
            movingBackward = stateAccess.hyw$isTaczMovingBackward();
        }

        HywLogger.taczNpcAnimationInfo(
                HywLogger.LOGGER,
                "TaczNpcAnimDebug | phase=state | entity={}#{} | gun={} | animator3rd={} | rawMove={} | smoothMove={} | moveAnimSpeed={} | movingActive={} | movingBackward={} | aiming={} | lower={} | upper={} | body={} | head={} | pitch={}",
                entity.getType().toShortString(),
                entity.getId(),
                BuiltInRegistries.ITEM.getKey(entity.getMainHandItem().getItem()),
                display.getPlayerAnimator3rd(),
                fmt(rawMovementAmount),
                fmt(movementAmount),
                fmt(movementPlaybackSpeed),
                movingActive,
                movingBackward,
                fmt(aimingProgress),
                lowerAnimation,
                upperAnimation,
                fmt(entity.yBodyRot),
                fmt(entity.yHeadRot),
                fmt(entity.getXRot())
        );
    }

    /**
     * Called only when a loop layer actually switches clips, so it logs once per transition rather
     * than every tick.
     */
    private static void logLoopAnimationTransition(LivingEntity entity, ResourceLocation dataId, String fromAnimation, String toAnimation) {
        if (!shouldLogTaczAnimation(entity)) {
            return;
        }

        HywLogger.taczNpcAnimationInfo(
                HywLogger.LOGGER,
                "TaczNpcAnimDebug | phase=transition | entity={}#{} | layer={} | from={} | to={} | body={} | head={} | pitch={}",
                entity.getType().toShortString(),
                entity.getId(),
                dataId,
                fromAnimation,
                toAnimation,
                fmt(entity.yBodyRot),
                fmt(entity.yHeadRot),
                fmt(entity.getXRot())
        );
    }

    /**
     * Locale.ROOT keeps the decimal point as '.' whatever the system locale is, with two decimals,
     * for example 0.175 becomes "0.18".
     */
    private static String fmt(float value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Joins item id, animator id (empty when null), third-person animation and fixed-hand flag
     * with '|'. A change in any part makes playAnimation reset the per-entity state.
     */
    private static String buildAnimationKey(ItemStack gunStack, GunDisplayInstance display) {
        ResourceLocation animator3rd = display.getPlayerAnimator3rd();
        return BuiltInRegistries.ITEM.getKey(gunStack.getItem()) + "|"
                + (animator3rd == null ? "" : animator3rd) + "|"
                + display.getThirdPersonAnimation() + "|"
                + display.is3rdFixedHand();
    }

    /**
     * Catches Throwable because a missing or broken class can surface as a linkage error rather
     * than an exception.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className, false, HywTaczNpcAnimationCompat.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Adjustment source for the rotation layer, queried per model part by name. It yields nothing
     * for the local player while a screen is open, and nothing for the body while the entity rides
     * a vehicle.
     */
    private static final class TaczRotationModifier implements Function<String, Optional<AdjustmentModifier.PartModifier>> {
        private final LivingEntity entity;

        private TaczRotationModifier(LivingEntity entity) {
            this.entity = entity;
        }

        @Override
        public Optional<AdjustmentModifier.PartModifier> apply(String partName) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && entity.equals(mc.player) && mc.screen != null) {
                return Optional.empty();
            }
            if (entity.getVehicle() != null && "body".equals(partName)) {
                return Optional.empty();
            }

            // All angles are blended between the previous and current tick by the frame's partial
            // tick.
            float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
            float yBodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
            float yHeadRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
            float xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            // Head yaw relative to the body is wrapped first, then limited to ±85 degrees. For
            // example, head 350 and body 10 wrap to -20, while head 100 and body 10 give 90, which
            // clamps to 85.
            float yaw = Mth.clamp(Mth.wrapDegrees(yHeadRot - yBodyRot), -85.0F, 85.0F);
            float pitch = Mth.wrapDegrees(xRot);

            if ("head".equals(partName) && shouldLogTaczAnimation(entity) && entity.tickCount % 5 == 0) {
                HywLogger.taczNpcAnimationInfo(
                        HywLogger.LOGGER,
                        "TaczNpcAnimDebug | phase=rotation | entity={}#{} | part={} | partial={} | body={} | head={} | pitch={} | deltaYaw={} | deltaPitch={} | pitchEnabled={}",
                        entity.getType().toShortString(),
                        entity.getId(),
                        partName,
                        fmt(partialTick),
                        fmt(yBodyRot),
                        fmt(yHeadRot),
                        fmt(xRot),
                        fmt(yaw),
                        fmt(pitch),
                        ENABLE_TACZ_NPC_PLAYER_ANIMATOR_PITCH
                );
            }

            return switch (partName) {
                case "body" -> Optional.empty();
                case "head" -> Optional.empty();
                case "leftArm", "rightArm" -> Optional.empty();
                default -> Optional.empty();
            };
        }
    }
}
