/*
 * Gives NPC gun users (BaseTaczCombatEntity) their own TACZ gun display, muzzle flash timing,
 * shell ejection and fallback shoot and reload sounds on the client. Client-side shoot and reload
 * events mark a flash, pop a shell and choose a sound, while the render hooks beginNpcGunRender,
 * cacheNpcMuzzlePose and endNpcGunRender wrap each third-person right-hand render, swapping the
 * NPC's own flash values into the shared TaczMuzzleFlashStateBridge values and then restoring
 * them. Muzzle poses captured during rendering are kept in world space and snapshotted per bullet,
 * so tracers can start at the muzzle and blend onto the real bullet path. State lives in weak maps
 * keyed by entity or bullet, plus thread-locals for the render in progress, so endNpcGunRender
 * must run on the same thread as the beginNpcGunRender it closes.
 */
package minelio.hundred_years_war.client.utils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.SlotModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.functional.MuzzleFlashRender;
import com.tacz.guns.client.model.functional.ShellRender;
import com.tacz.guns.client.resource.ClientAssetsManager;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.pojo.display.gun.GunDisplay;
import com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash;
import com.tacz.guns.client.sound.SoundPlayManager;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.resource.pojo.data.gun.Bolt;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.commons.lang3.tuple.Pair;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import minelio.hundred_years_war.main.entity.entities.BaseTaczCombatEntity;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.TaczIntegration;

/**
 * Reuses TACZ's native muzzle flash, shell ejection, and third-person shoot/reload
 * sound fallback for NPC gun users.
 */
@OnlyIn(Dist.CLIENT)
public final class HywTaczNpcNativeEffectsCompat {
    /**
     * Distance in blocks from the shooter's eye over which a tracer is pulled toward the muzzle;
     * past this the render offset is zero.
     */
    private static final double NPC_TRACER_MUZZLE_BLEND_DISTANCE = 8.0;
    /**
     * Flash lifetime in milliseconds, compared against System.currentTimeMillis minus the shot
     * timestamp.
     */
    private static final long NPC_MUZZLE_FLASH_TIME_RANGE = 50L;
    /**
     * The mirrored flash layer is turned 180 degrees about Y and pushed this far along Z, in the
     * already scaled pose.
     */
    private static final float NPC_MUZZLE_FLASH_MIRROR_ROTATION = 180.0F;
    private static final float NPC_MUZZLE_FLASH_MIRROR_FORWARD_OFFSET = 0.1F;
    /**
     * Distances passed to SoundPlayManager.playClientSound for the fallback shoot and reload
     * sounds.
     */
    private static final int NPC_SHOOT_FALLBACK_SOUND_DISTANCE = 96;
    private static final int NPC_RELOAD_FALLBACK_SOUND_DISTANCE = 32;
    private static final int DEBUG_ENTITY_ID = -1;
    /**
     * hasTaczSoundResource turns a sound id into namespace:tacz_sounds/<path>.ogg and checks that
     * the resource exists.
     */
    private static final String TACZ_SOUND_ROOT = "tacz_sounds/";
    private static final String TACZ_SOUND_EXTENSION = ".ogg";
    private static final String TACZ_SHOOT_SOUND = "shoot";
    private static final String TACZ_SHOOT_3P_SOUND = "shoot_3p";
    private static final String TACZ_RELOAD_EMPTY_SOUND = "reload_empty";
    private static final String TACZ_RELOAD_TACTICAL_SOUND = "reload_tactical";
    /**
     * Suffixes tried in array order for each prefix, and the first existing file wins, so earlier
     * entries take priority.
     */
    private static final String[] TACZ_EMPTY_RELOAD_FALLBACK_HINTS = {
            "reload_empty", "reload_empty_magin", "reload_empty_end",
            "reload_empty_charge", "reload_empty_magout",
            "reload_empty_start_sideload", "reload_empty_start",
            "reload_bullet_insert", "reload_bullet_insert_1",
            "reload_bullet_in", "reload_bulletin", "reload_insert",
            "reload_load", "reload_once", "reload_loop_shellin_01",
            "reload_magin", "reload_end", "reload_start", "reload",
            "bullet_insert", "bulletin", "bullet_in", "magin_fast"
    };
    private static final String[] TACZ_TACTICAL_RELOAD_FALLBACK_HINTS = {
            "reload_tactical", "reload_tactical_magin", "reload_magin",
            "reload_end", "reload_bullet_insert", "reload_bullet_insert_1",
            "reload_bullet_in", "reload_bulletin", "reload_insert",
            "reload_load", "reload_once", "reload_loop_shellin_01",
            "reload_start", "reload", "bullet_insert", "bulletin",
            "bullet_in", "magin_fast"
    };
    /**
     * Extra file-name prefixes keyed by the full gun id string; they are tried after the prefixes
     * derived from the shoot sound, folder and gun id.
     */
    private static final Map<String, String[]> TACZ_RELOAD_FALLBACK_PREFIX_ALIASES = Map.ofEntries(
            Map.entry("tacz:scar_h", new String[]{"p05_ar_schotel"}),
            Map.entry("tacz:scar_l", new String[]{"p05_ar_scharlie", "p05_ar_schotel"}),
            Map.entry("tacz:taurus943", new String[]{"943"}),
            Map.entry("tacz:vector45", new String[]{"victor"})
    );
    /**
     * One model instance, built with the flag true, is shared by every mirrored flash draw.
     */
    private static final SlotModel NPC_MIRRORED_MUZZLE_FLASH_MODEL = new SlotModel(true);

    /**
     * Weak keys let entities that are gone be collected; each entity holds one state, which is
     * replaced when its gun key changes.
     */
    private static final Map<LivingEntity, NpcGunEffectsState> EFFECTS_BY_ENTITY = new WeakHashMap<>();
    /**
     * Pose captured the first time a bullet asks, so its tracer start point stays fixed even as
     * the NPC moves afterwards.
     */
    private static final Map<EntityKineticBullet, Matrix4f> BULLET_MUZZLE_POSE_BY_BULLET = new WeakHashMap<>();
    private static final Map<EntityKineticBullet, Boolean> BULLET_VISIBLE_TRACER_BY_BULLET = new WeakHashMap<>();
    /**
     * Optional.empty records a failed lookup, so a missing fallback sound is not searched for
     * again until the cache is cleared.
     */
    private static final Map<ReloadFallbackSoundKey, Optional<ResourceLocation>> RELOAD_FALLBACK_SOUND_CACHE = new HashMap<>();
    /**
     * Set by beginNpcGunRender and removed by endNpcGunRender; a non-null value means an NPC gun
     * render is in progress on this thread.
     */
    private static final ThreadLocal<NpcGunEffectsState> ACTIVE_RENDER_STATE = new ThreadLocal<>();
    /**
     * Bridge values captured before an NPC render overwrote them, restored at its end.
     */
    private static final ThreadLocal<GlobalMuzzleFlashState> PREVIOUS_MUZZLE_FLASH_STATE = new ThreadLocal<>();

    /**
     * Looked up once at class load; either may be null when GunDisplayInstance lacks that create
     * signature.
     */
    private static final Method CREATE_DISPLAY_WITH_ID_METHOD = resolveCreateDisplayWithIdMethod();
    private static final Method CREATE_DISPLAY_LEGACY_METHOD = resolveCreateDisplayLegacyMethod();

    /**
     * Guards against registering the event listeners twice.
     */
    private static boolean initialized;

    private HywTaczNpcNativeEffectsCompat() {
    }

    /**
     * Registers the shoot and reload listeners once; does nothing when TACZ is not loaded, and the
     * flag stays false so a later call can try again.
     */
    public static void init() {
        if (initialized || !TaczIntegration.isModLoaded()) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(HywTaczNpcNativeEffectsCompat::onGunShoot);
        NeoForge.EVENT_BUS.addListener(HywTaczNpcNativeEffectsCompat::onGunReload);
    }

    /**
     * Drops all per-entity, per-bullet and cached sound data and the current thread's render
     * state.
     */
    public static void clear() {
        EFFECTS_BY_ENTITY.clear();
        BULLET_MUZZLE_POSE_BY_BULLET.clear();
        BULLET_VISIBLE_TRACER_BY_BULLET.clear();
        clearReloadFallbackSoundCache();
        ACTIVE_RENDER_STATE.remove();
        PREVIOUS_MUZZLE_FLASH_STATE.remove();
    }

    public static void clearReloadFallbackSoundCache() {
        RELOAD_FALLBACK_SOUND_CACHE.clear();
    }

    /**
     * Supplies the per-entity display used to render an NPC's gun, but only when the entity being
     * rendered is a BaseTaczCombatEntity, outside preview rendering, holding a gun; otherwise
     * empty, so the caller keeps its normal display.
     */
    public static Optional<GunDisplayInstance> getNpcRenderDisplay(ItemStack stack) {
        if (RenderingEntityTracker.isPreviewRendering()) {
            return Optional.empty();
        }
        if (!(RenderingEntityTracker.getCurrentRenderingEntity() instanceof BaseTaczCombatEntity entity)) {
            return Optional.empty();
        }
        if (!TaczIntegration.isGunItem(stack)) {
            return Optional.empty();
        }
        return Optional.ofNullable(getOrCreateState(entity, stack).display);
    }

    /**
     * Starts an NPC gun render for the third-person right hand only: it loads that NPC's flash
     * state into the bridge and marks shells as self-rendered until endNpcGunRender.
     */
    public static void beginNpcGunRender(ItemStack stack, ItemDisplayContext transformType) {
        if (transformType != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            return;
        }
        if (RenderingEntityTracker.isPreviewRendering()) {
            return;
        }
        if (!(RenderingEntityTracker.getCurrentRenderingEntity() instanceof BaseTaczCombatEntity entity)) {
            return;
        }
        if (!TaczIntegration.isGunItem(stack)) {
            return;
        }
        NpcGunEffectsState state = getOrCreateState(entity, stack);
        // Without a display no state is installed, so the matching endNpcGunRender finds nothing
        // and returns early.
        if (state.display == null) {
            return;
        }
        // Must run before ACTIVE_RENDER_STATE is set, since it also captures the previous bridge
        // values that endNpcGunRender restores.
        applyStateToGlobal(state);
        ACTIVE_RENDER_STATE.set(state);
        ShellRender.isSelf = true;
    }

    /**
     * Ends a render opened by beginNpcGunRender; a call without one is a no-op.
     */
    public static void endNpcGunRender() {
        NpcGunEffectsState state = ACTIVE_RENDER_STATE.get();
        if (state == null) {
            return;
        }
        // The NPC's values are read back before the restore, otherwise the state would pick up the
        // restored values that belong to whoever rendered before.
        syncStateFromGlobal(state);
        restoreGlobalState(PREVIOUS_MUZZLE_FLASH_STATE.get());
        ACTIVE_RENDER_STATE.remove();
        PREVIOUS_MUZZLE_FLASH_STATE.remove();
        ShellRender.isSelf = false;
    }

    /**
     * Walks the model's muzzle-flash bone path on top of the current pose and stores the result as
     * the NPC's live muzzle pose and normal, stamped with the game tick.
     */
    public static void cacheNpcMuzzlePose(BedrockGunModel gunModel, PoseStack poseStack,
                                          ItemDisplayContext transformType) {
        if (transformType != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            return;
        }
        NpcGunEffectsState state = ACTIVE_RENDER_STATE.get();
        if (state == null || gunModel == null || RenderingEntityTracker.isPreviewRendering()) {
            return;
        }
        if (!(RenderingEntityTracker.getCurrentRenderingEntity() instanceof BaseTaczCombatEntity entity)) {
            return;
        }
        if (gunModel.getMuzzleFlashPosPath() == null) {
            return;
        }
        // Push and pop keep the bone transforms from leaking into the rest of the gun render.
        poseStack.pushPose();
        for (BedrockPart bedrockPart : gunModel.getMuzzleFlashPosPath()) {
            bedrockPart.translateAndRotateAndScale(poseStack);
        }
        // Copied because the pose stack matrix is changed again by later rendering.
        Matrix4f worldPose = new Matrix4f(poseStack.last().pose());

        // Shift the camera-relative render pose into world space when a camera is available
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer != null && minecraft.gameRenderer.getMainCamera() != null) {
            Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
            worldPose.setTranslation(
                    worldPose.m30() + (float) cameraPos.x,
                    worldPose.m31() + (float) cameraPos.y,
                    worldPose.m32() + (float) cameraPos.z);
        }

        long currentGameTime = entity.level().getGameTime();
        // Worked out before lastMuzzlePoseTick is overwritten, so at most one log per game tick.
        boolean shouldLogPose = shouldDebugEntity(entity) && currentGameTime != state.lastMuzzlePoseTick;
        state.muzzlePose = worldPose;
        state.muzzleNormal = new Matrix3f(poseStack.last().normal());
        state.lastMuzzlePoseTick = currentGameTime;
        if (shouldLogPose) {
            HywLogger.taczNpcTracerInfo(HywLogger.LOGGER,
                    "TaczNpcTracerDebug | phase=muzzle_pose | entity={}#{} | gunKey={} | gameTime={} | worldPose=({},{},{})",
                    entity.getType().getDescriptionId(),
                    entity.getId(),
                    state.gunKey,
                    currentGameTime,
                    worldPose.m30(),
                    worldPose.m31(),
                    worldPose.m32());
        }
        poseStack.popPose();
    }

    /**
     * Offset to add to a bullet's render position so its tracer starts at the NPC's muzzle.
     * Example: a bullet 2 blocks from the eye gives blend (8 - 2) / 8 = 0.75, so the offset is 75%
     * of the vector from bullet to muzzle; at 8 or more blocks the blend clamps to 0 and the
     * offset is zero.
     */
    public static Vec3 getNpcBulletRenderOffset(EntityKineticBullet bullet, float partialTicks) {
        if (bullet == null) {
            return Vec3.ZERO;
        }
        if (!(bullet.getOwner() instanceof BaseTaczCombatEntity entity)) {
            return Vec3.ZERO;
        }

        Matrix4f muzzlePose = getOrCreateNpcBulletMuzzlePose(bullet);
        if (muzzlePose == null) {
            return Vec3.ZERO;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer == null || minecraft.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }

        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        // Bullet and muzzle are both made camera-relative so their difference is a render-space
        // offset.
        Vec3 bulletRenderPos = bullet.getPosition(partialTicks).subtract(cameraPos);
        Vec3 muzzleRenderPos = getCameraRelativePosition(muzzlePose, cameraPos);
        double blend = Mth.clamp(
                (NPC_TRACER_MUZZLE_BLEND_DISTANCE - bullet.getPosition(partialTicks).distanceTo(entity.getEyePosition(partialTicks)))
                        / NPC_TRACER_MUZZLE_BLEND_DISTANCE, 0.0, 1.0);
        if (blend <= 0.0) {
            return Vec3.ZERO;
        }
        return muzzleRenderPos.subtract(bulletRenderPos).scale(blend);
    }

    /**
     * Returns the bullet's stored muzzle pose, or on first success snapshots the owner's current
     * best pose. A null result is not stored, so later frames can try again once a pose is
     * captured.
     */
    public static Matrix4f getOrCreateNpcBulletMuzzlePose(EntityKineticBullet bullet) {
        Matrix4f existing = BULLET_MUZZLE_POSE_BY_BULLET.get(bullet);
        if (existing != null) {
            return existing;
        }
        if (!(bullet.getOwner() instanceof BaseTaczCombatEntity entity)) {
            return null;
        }
        NpcGunEffectsState state = EFFECTS_BY_ENTITY.get(entity);
        // Which pose is chosen depends on freshness; see getBulletRenderPose.
        Matrix4f pose = state == null ? null : state.getBulletRenderPose();
        String poseSource = state == null ? "none" : state.getBulletRenderPoseSource();
        if (pose == null) {
            return null;
        }
        Matrix4f snapshot = new Matrix4f(pose);
        BULLET_MUZZLE_POSE_BY_BULLET.put(bullet, snapshot);
        if (shouldDebugEntity(entity)) {
            HywLogger.taczNpcTracerInfo(HywLogger.LOGGER,
                    "TaczNpcTracerDebug | phase=bullet_pose_snapshot | entity={}#{} | bulletId={} | bulletTick={} | source={} | snapshot=({},{},{})",
                    entity.getType().getDescriptionId(),
                    entity.getId(),
                    bullet.getId(),
                    bullet.tickCount,
                    poseSource,
                    snapshot.m30(),
                    snapshot.m31(),
                    snapshot.m32());
        }
        return snapshot;
    }

    /**
     * Translation column of the snapshot pose, in world coordinates; null when no pose could be
     * found.
     */
    public static Vec3 getNpcBulletMuzzleWorldPosition(EntityKineticBullet bullet) {
        Matrix4f pose = getOrCreateNpcBulletMuzzlePose(bullet);
        if (pose == null) {
            return null;
        }
        return new Vec3(pose.m30(), pose.m31(), pose.m32());
    }

    /**
     * True only on the first call for a given bullet, so a caller can run a one-time action per
     * tracer.
     */
    public static boolean markNpcBulletTracerVisible(EntityKineticBullet bullet) {
        return BULLET_VISIBLE_TRACER_BY_BULLET.putIfAbsent(bullet, Boolean.TRUE) == null;
    }

    /**
     * Draws an extra mirrored flash layer while an NPC render is active, using the pose, normal
     * and random rotation currently in the bridge.
     */
    public static void renderMirroredNpcMuzzleFlash(int light, int overlay, MuzzleFlash muzzleFlash, long time) {
        if (ACTIVE_RENDER_STATE.get() == null) {
            return;
        }
        if (muzzleFlash == null) {
            return;
        }
        Matrix3f normal = TaczMuzzleFlashStateBridge.getMuzzleFlashNormal();
        Matrix4f pose = TaczMuzzleFlashStateBridge.getMuzzleFlashPose();
        if (normal == null || pose == null) {
            return;
        }

        // Scale ramps up linearly over the first 25 ms: at time 10 a flash scale of 2 gives 0.5 *
        // 2 * 10 / 25 = 0.4, and at time 0 the scale is 0 so nothing is drawn.
        float scale = 0.5F * muzzleFlash.getScale();
        float scaleTime = 25.0F;
        if (time < scaleTime) {
            scale *= time / 25.0F;
        }
        if (scale <= 0.0F) {
            return;
        }

        MultiBufferSource multiBufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
        float randomRotate = TaczMuzzleFlashStateBridge.getMuzzleFlashRandomRotate();
        // A fresh stack starts at identity, so multiplying in the bridge pose and normal puts it
        // exactly at the flash location.
        PoseStack poseStack = new PoseStack();
        poseStack.last().normal().mul(normal);
        poseStack.last().pose().mul(pose);
        renderMirroredMuzzleFlashLayer(poseStack, multiBufferSource,
                RenderType.energySwirl(muzzleFlash.getTexture(), 1.0F, 1.0F),
                light, overlay, scale / 2.0F, randomRotate, -0.9F);
    }

    /**
     * Client-side reaction to an NPC shot: restarts its flash timer, ejects a shell and plays the
     * first-person shoot sound when no third-person one exists.
     */
    private static void onGunShoot(GunShootEvent event) {
        if (event.getLogicalSide().isServer()) {
            return;
        }
        if (!(event.getShooter() instanceof BaseTaczCombatEntity entity)) {
            return;
        }
        if (!TaczIntegration.isGunItem(event.getGunItemStack())) {
            return;
        }
        NpcGunEffectsState state = getOrCreateState(entity, event.getGunItemStack());
        if (state.display == null) {
            return;
        }
        // Clears the old snapshot so the next render records the pose for this shot.
        state.muzzleFlash.markShot();
        if (shouldDebugEntity(entity)) {
            HywLogger.taczNpcTracerInfo(HywLogger.LOGGER,
                    "TaczNpcTracerDebug | phase=shoot | entity={}#{} | gunKey={} | muzzlePosePresent={} | shootTime={} | startMark={} | randomRotate={}",
                    entity.getType().getDescriptionId(),
                    entity.getId(),
                    state.gunKey,
                    state.muzzlePose != null,
                    state.muzzleFlash.shootTimeStamp,
                    state.muzzleFlash.startMark,
                    state.muzzleFlash.randomRotate);
        }
        popFirstShell(state.display);
        playNpcShootFallbackSound(entity, state.display);
    }

    /**
     * Client-side NPC reload: chooses a display and plays either the gun's reload sound or a
     * fallback file found by name.
     */
    private static void onGunReload(GunReloadEvent event) {
        if (event.getLogicalSide().isServer()) {
            return;
        }
        if (!(event.getEntity() instanceof BaseTaczCombatEntity entity)) {
            return;
        }
        if (!(event.getGunItemStack().getItem() instanceof IGun)) {
            return;
        }
        // The main-hand gun is preferred over the event's stack when it is a gun.
        ItemStack reloadStack = TaczIntegration.isGunItem(entity.getMainHandItem())
                ? entity.getMainHandItem()
                : event.getGunItemStack();
        GunDisplayInstance display = getReloadSoundDisplay(entity, reloadStack, event.getGunItemStack());
        if (display == null) {
            return;
        }
        // Stops the gun sound through SoundPlayManager before the reload sound is started.
        SoundPlayManager.stopPlayGunSound();
        playNpcReloadSound(entity, display, reloadStack);
    }

    private static Vec3 getCameraRelativePosition(Matrix4f worldPose, Vec3 cameraPos) {
        return new Vec3(
                worldPose.m30() - cameraPos.x,
                worldPose.m31() - cameraPos.y,
                worldPose.m32() - cameraPos.z);
    }

    /**
     * Reuses the entity's state only when the gun key matches and a display exists; otherwise a
     * new state replaces it, which also resets the flash timer and captured poses. When no display
     * can be built, every call tries to build one again.
     */
    private static NpcGunEffectsState getOrCreateState(BaseTaczCombatEntity entity, ItemStack stack) {
        String gunKey = buildGunKey(stack);
        NpcGunEffectsState current = EFFECTS_BY_ENTITY.get(entity);
        if (current != null && gunKey.equals(current.gunKey) && current.display != null) {
            return current;
        }
        NpcGunEffectsState recreated = new NpcGunEffectsState(gunKey, createDisplayClone(stack));
        EFFECTS_BY_ENTITY.put(entity, recreated);
        return recreated;
    }

    /**
     * Key is "itemId|gunId|displayId", so changing any of the three counts as a new gun; non-gun
     * items use the item's toString.
     */
    private static String buildGunKey(ItemStack stack) {
        if (!(stack.getItem() instanceof IGun iGun)) {
            return stack.getItem().toString();
        }
        ResourceLocation gunId = iGun.getGunId(stack);
        ResourceLocation displayId = iGun.getGunDisplayId(stack);
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "|" + gunId + "|" + displayId;
    }

    /**
     * An empty reload means no round left, counting a chambered round only for non-open bolts.
     * Example: magazine 0 with a chambered round on a closed bolt gives 1, a tactical reload; the
     * same on an open bolt gives 0, an empty reload. Guns without a common index are treated as
     * closed bolt.
     */
    private static boolean isEmptyReload(ItemStack stack) {
        if (!(stack.getItem() instanceof IGun iGun)) {
            return false;
        }
        ResourceLocation gunId = iGun.getGunId(stack);
        Bolt boltType = TimelessAPI.getCommonGunIndex(gunId)
                .map(index -> index.getGunData().getBolt())
                .orElse(Bolt.CLOSED_BOLT);
        int ammoCount = iGun.getCurrentAmmoCount(stack);
        if (iGun.hasBulletInBarrel(stack) && boltType != Bolt.OPEN_BOLT) {
            ammoCount++;
        }
        return ammoCount <= 0;
    }

    /**
     * Builds a new display for the stack; a null or default display id is replaced by the display
     * named in the gun's common index, and null comes back when none resolves.
     */
    private static GunDisplayInstance createDisplayClone(ItemStack stack) {
        if (!(stack.getItem() instanceof IGun iGun)) {
            return null;
        }
        ResourceLocation gunId = iGun.getGunId(stack);
        ResourceLocation displayId = iGun.getGunDisplayId(stack);
        if (displayId == null || displayId.equals(DefaultAssets.DEFAULT_GUN_DISPLAY_ID)) {
            displayId = TimelessAPI.getCommonGunIndex(gunId)
                    .map(index -> index.getPojo().getDisplay())
                    .orElse(null);
        }
        if (displayId == null) {
            return null;
        }
        GunDisplay rawDisplay = ClientAssetsManager.INSTANCE.getGunDisplay(displayId);
        if (rawDisplay == null) {
            return null;
        }
        return createGunDisplayInstance(displayId, rawDisplay);
    }

    /**
     * Display for the preferred stack, then for the fallback stack unless both are the same
     * object.
     */
    private static GunDisplayInstance getReloadSoundDisplay(BaseTaczCombatEntity entity, ItemStack preferredStack,
            ItemStack fallbackStack) {
        GunDisplayInstance preferredDisplay = getDisplayForStack(entity, preferredStack);
        if (preferredDisplay != null) {
            return preferredDisplay;
        }
        if (fallbackStack == preferredStack) {
            return null;
        }
        return getDisplayForStack(entity, fallbackStack);
    }

    /**
     * Goes through getOrCreateState, so asking for a different stack replaces the entity's stored
     * state; when that yields no display, one more direct build is tried.
     */
    private static GunDisplayInstance getDisplayForStack(BaseTaczCombatEntity entity, ItemStack stack) {
        if (!TaczIntegration.isGunItem(stack)) {
            return null;
        }
        NpcGunEffectsState state = getOrCreateState(entity, stack);
        if (state.display != null) {
            return state.display;
        }
        return createDisplayClone(stack);
    }

    /**
     * Plays only when the display has no third-person shoot sound file but has a first-person one;
     * pitch falls in 0.9 to 1.025.
     */
    private static void playNpcShootFallbackSound(BaseTaczCombatEntity entity, GunDisplayInstance display) {
        ResourceLocation thirdPersonSound = display.getSounds(TACZ_SHOOT_3P_SOUND);
        if (hasTaczSoundResource(thirdPersonSound)) {
            return;
        }
        ResourceLocation firstPersonSound = display.getSounds(TACZ_SHOOT_SOUND);
        if (!hasTaczSoundResource(firstPersonSound)) {
            return;
        }
        SoundPlayManager.playClientSound(entity, firstPersonSound, 0.8F,
                0.9F + entity.getRandom().nextFloat() * 0.125F,
                NPC_SHOOT_FALLBACK_SOUND_DISTANCE, true);
    }

    /**
     * The expected reload sound goes through SoundPlayManager.playReloadSound; if its file is
     * missing, a fallback file is played once at volume and pitch 1.
     */
    private static void playNpcReloadSound(BaseTaczCombatEntity entity, GunDisplayInstance display,
            ItemStack reloadStack) {
        boolean emptyReload = isEmptyReload(reloadStack);
        ResourceLocation reloadSound = display.getSounds(
                emptyReload ? TACZ_RELOAD_EMPTY_SOUND : TACZ_RELOAD_TACTICAL_SOUND);
        if (hasTaczSoundResource(reloadSound)) {
            SoundPlayManager.playReloadSound(entity, display, emptyReload);
            return;
        }

        ResourceLocation gunId = getGunId(reloadStack);
        ResourceLocation fallbackSound = findReloadFallbackSound(display, gunId, emptyReload);
        if (fallbackSound != null) {
            SoundPlayManager.playClientSound(entity, fallbackSound, 1.0F, 1.0F,
                    NPC_RELOAD_FALLBACK_SOUND_DISTANCE);
        }
    }

    /**
     * First tries the other reload kind's sound, then searches by file name. Example: shoot sound
     * ns:rifle/rifle_shoot gives folder "rifle" and prefix "rifle". Without a shoot sound the
     * folder is the gun id path, and results, including misses, are cached per namespace, folder,
     * gun id and reload kind.
     */
    private static ResourceLocation findReloadFallbackSound(GunDisplayInstance display, ResourceLocation gunId,
            boolean emptyReload) {
        ResourceLocation fallback = display.getSounds(
                emptyReload ? TACZ_RELOAD_TACTICAL_SOUND : TACZ_RELOAD_EMPTY_SOUND);
        if (hasTaczSoundResource(fallback)) {
            return fallback;
        }
        ResourceLocation shootSound = display.getSounds(TACZ_SHOOT_SOUND);
        String folder = getTaczSoundFolder(shootSound);
        // The namespace follows the shoot sound when present, else the gun id.
        ResourceLocation namespaceSource = shootSound != null ? shootSound : gunId;
        if (folder == null && gunId != null) {
            folder = gunId.getPath();
        }
        if (folder == null || namespaceSource == null) {
            return null;
        }
        ReloadFallbackSoundKey cacheKey = new ReloadFallbackSoundKey(namespaceSource.getNamespace(),
                folder, gunId, emptyReload);
        Optional<ResourceLocation> cached = RELOAD_FALLBACK_SOUND_CACHE.get(cacheKey);
        if (cached != null) {
            return cached.orElse(null);
        }
        ResourceLocation resolved = findFirstExactSound(namespaceSource.getNamespace(),
                folder, gunId, shootSound,
                emptyReload ? TACZ_EMPTY_RELOAD_FALLBACK_HINTS : TACZ_TACTICAL_RELOAD_FALLBACK_HINTS);
        RELOAD_FALLBACK_SOUND_CACHE.put(cacheKey, Optional.ofNullable(resolved));
        return resolved;
    }

    /**
     * Tries every prefix against every hint, prefixes outer, and returns the first file that
     * exists. With prefix "rifle" and hint "reload_magin" it checks ns:rifle/rifle_reload_magin.
     * The LinkedHashSet drops duplicate prefixes while keeping insertion order.
     */
    private static ResourceLocation findFirstExactSound(String namespace, String folder, ResourceLocation gunId,
            ResourceLocation shootSound, String[] hints) {
        Set<String> prefixes = new LinkedHashSet<>();
        addReloadSoundPrefix(prefixes, getTaczSoundPrefix(shootSound));
        addReloadSoundPrefix(prefixes, getLastPathSegment(folder));
        if (gunId != null) {
            addReloadSoundPrefix(prefixes, getLastPathSegment(gunId.getPath()));
            String[] aliases = TACZ_RELOAD_FALLBACK_PREFIX_ALIASES.get(gunId.toString());
            if (aliases != null) {
                for (String alias : aliases) {
                    addReloadSoundPrefix(prefixes, alias);
                }
            }
        }

        for (String prefix : prefixes) {
            for (String hint : hints) {
                ResourceLocation soundId = ResourceLocation.fromNamespaceAndPath(namespace,
                        folder + "/" + prefix + "_" + hint);
                if (hasTaczSoundResource(soundId)) {
                    return soundId;
                }
            }
        }
        return null;
    }

    /**
     * Null and blank prefixes would build names such as "_reload", so they are skipped.
     */
    private static void addReloadSoundPrefix(Set<String> prefixes, String prefix) {
        if (prefix != null && !prefix.isBlank()) {
            prefixes.add(prefix);
        }
    }

    /**
     * Last path segment with a trailing "_shoot" removed: "rifle/rifle_shoot" gives "rifle";
     * without the suffix the segment is used as is.
     */
    private static String getTaczSoundPrefix(ResourceLocation soundId) {
        if (soundId == null) {
            return null;
        }
        String prefix = getLastPathSegment(soundId.getPath());
        return prefix.endsWith("_shoot") ? prefix.substring(0, prefix.length() - "_shoot".length()) : prefix;
    }

    /**
     * Text after the final '/', or the whole path when there is none.
     */
    private static String getLastPathSegment(String path) {
        int separator = path.lastIndexOf('/');
        return separator >= 0 ? path.substring(separator + 1) : path;
    }

    /**
     * Checks the .ogg file in the resource manager, not a sound event registry, so only ids that
     * map to real files count.
     */
    private static boolean hasTaczSoundResource(ResourceLocation soundId) {
        if (soundId == null) {
            return false;
        }
        ResourceLocation soundPath = ResourceLocation.fromNamespaceAndPath(soundId.getNamespace(),
                TACZ_SOUND_ROOT + soundId.getPath() + TACZ_SOUND_EXTENSION);
        return Minecraft.getInstance().getResourceManager().getResource(soundPath).isPresent();
    }

    /**
     * Directory part of the sound path; a path without '/' or with '/' only at index 0 gives null.
     */
    private static String getTaczSoundFolder(ResourceLocation soundId) {
        if (soundId == null) {
            return null;
        }
        String path = soundId.getPath();
        int separator = path.lastIndexOf('/');
        return separator > 0 ? path.substring(0, separator) : null;
    }

    private static ResourceLocation getGunId(ItemStack stack) {
        return stack.getItem() instanceof IGun iGun ? iGun.getGunId(stack) : null;
    }

    /**
     * Record equality makes this a value key for the fallback cache.
     */
    private record ReloadFallbackSoundKey(String namespace, String folder, ResourceLocation gunId, boolean emptyReload) {
    }

    /**
     * Prefers the create(ResourceLocation, GunDisplay) signature and falls back to
     * create(GunDisplay) when the first is missing or gives null.
     */
    private static GunDisplayInstance createGunDisplayInstance(ResourceLocation displayId, GunDisplay rawDisplay) {
        if (CREATE_DISPLAY_WITH_ID_METHOD != null) {
            GunDisplayInstance display = invokeCreateDisplay(CREATE_DISPLAY_WITH_ID_METHOD, displayId, rawDisplay);
            if (display != null) {
                return display;
            }
        }
        if (CREATE_DISPLAY_LEGACY_METHOD != null) {
            return invokeCreateDisplay(CREATE_DISPLAY_LEGACY_METHOD, rawDisplay);
        }
        return null;
    }

    /**
     * Any reflective or runtime failure, or a non-display result, becomes null, so callers just
     * see no display.
     */
    private static GunDisplayInstance invokeCreateDisplay(Method method, Object... args) {
        try {
            Object display = method.invoke(null, args);
            return display instanceof GunDisplayInstance instance ? instance : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Method resolveCreateDisplayWithIdMethod() {
        try {
            return GunDisplayInstance.class.getMethod("create", ResourceLocation.class, GunDisplay.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static Method resolveCreateDisplayLegacyMethod() {
        try {
            return GunDisplayInstance.class.getMethod("create", GunDisplay.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Saves the current bridge values, then writes this NPC's flash timing and snapshot; the
     * stored world-space pose is made camera-relative for this frame. A null snapshot leaves the
     * previous normal or pose in the bridge.
     */
    private static void applyStateToGlobal(NpcGunEffectsState state) {
        PREVIOUS_MUZZLE_FLASH_STATE.set(captureGlobalState());
        MuzzleFlashRender.isSelf = true;
        TaczMuzzleFlashStateBridge.setShootTimeStamp(state.muzzleFlash.shootTimeStamp);
        TaczMuzzleFlashStateBridge.setMuzzleFlashStartMark(state.muzzleFlash.startMark);
        TaczMuzzleFlashStateBridge.setMuzzleFlashRandomRotate(state.muzzleFlash.randomRotate);
        if (state.muzzleFlash.snapshotNormal != null) {
            TaczMuzzleFlashStateBridge.setMuzzleFlashNormal(new Matrix3f(state.muzzleFlash.snapshotNormal));
        }
        Matrix4f cameraRelativePose = toCameraRelativePose(state.muzzleFlash.snapshotPose);
        if (cameraRelativePose != null) {
            TaczMuzzleFlashStateBridge.setMuzzleFlashPose(cameraRelativePose);
        }
    }

    /**
     * Reads back what the flash render left in the bridge; the pose is kept in world space so a
     * camera move before the next frame does not shift it, and it also becomes the live muzzle
     * pose.
     */
    private static void syncStateFromGlobal(NpcGunEffectsState state) {
        state.muzzleFlash.shootTimeStamp = TaczMuzzleFlashStateBridge.getShootTimeStamp();
        state.muzzleFlash.startMark = TaczMuzzleFlashStateBridge.getMuzzleFlashStartMark();
        state.muzzleFlash.randomRotate = TaczMuzzleFlashStateBridge.getMuzzleFlashRandomRotate();

        Matrix3f normal = TaczMuzzleFlashStateBridge.getMuzzleFlashNormal();
        Matrix4f pose = TaczMuzzleFlashStateBridge.getMuzzleFlashPose();
        if (normal != null) {
            state.muzzleFlash.snapshotNormal = new Matrix3f(normal);
            state.muzzleNormal = new Matrix3f(normal);
        }
        Matrix4f worldPose = toWorldPose(pose);
        if (worldPose != null) {
            state.muzzleFlash.snapshotPose = new Matrix4f(worldPose);
            state.muzzlePose = new Matrix4f(worldPose);
        }
    }

    /**
     * Matrices are copied in the GlobalMuzzleFlashState constructor, so later changes to the
     * bridge do not alter the saved copy.
     */
    private static GlobalMuzzleFlashState captureGlobalState() {
        return new GlobalMuzzleFlashState(
                MuzzleFlashRender.isSelf,
                TaczMuzzleFlashStateBridge.getShootTimeStamp(),
                TaczMuzzleFlashStateBridge.getMuzzleFlashStartMark(),
                TaczMuzzleFlashStateBridge.getMuzzleFlashRandomRotate(),
                TaczMuzzleFlashStateBridge.getMuzzleFlashNormal(),
                TaczMuzzleFlashStateBridge.getMuzzleFlashPose());
    }

    /**
     * Null means nothing was captured, and the bridge is left unchanged.
     */
    private static void restoreGlobalState(GlobalMuzzleFlashState state) {
        if (state == null) {
            return;
        }
        MuzzleFlashRender.isSelf = state.isSelf;
        TaczMuzzleFlashStateBridge.setShootTimeStamp(state.shootTimeStamp);
        TaczMuzzleFlashStateBridge.setMuzzleFlashStartMark(state.startMark);
        TaczMuzzleFlashStateBridge.setMuzzleFlashRandomRotate(state.randomRotate);
        TaczMuzzleFlashStateBridge.setMuzzleFlashNormal(state.normal == null ? null : new Matrix3f(state.normal));
        TaczMuzzleFlashStateBridge.setMuzzleFlashPose(state.pose == null ? null : new Matrix4f(state.pose));
    }

    /**
     * Adds the camera position to the translation; without a camera the pose is copied unchanged.
     * toCameraRelativePose is the inverse.
     */
    private static Matrix4f toWorldPose(Matrix4f cameraRelativePose) {
        if (cameraRelativePose == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer == null || minecraft.gameRenderer.getMainCamera() == null) {
            return new Matrix4f(cameraRelativePose);
        }
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        Matrix4f worldPose = new Matrix4f(cameraRelativePose);
        worldPose.setTranslation(
                cameraRelativePose.m30() + (float) cameraPos.x,
                cameraRelativePose.m31() + (float) cameraPos.y,
                cameraRelativePose.m32() + (float) cameraPos.z);
        return worldPose;
    }

    /**
     * Subtracts the camera position from the translation; without a camera the pose is copied
     * unchanged.
     */
    private static Matrix4f toCameraRelativePose(Matrix4f worldPose) {
        if (worldPose == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer == null || minecraft.gameRenderer.getMainCamera() == null) {
            return new Matrix4f(worldPose);
        }
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        Matrix4f cameraRelativePose = new Matrix4f(worldPose);
        cameraRelativePose.setTranslation(
                worldPose.m30() - (float) cameraPos.x,
                worldPose.m31() - (float) cameraPos.y,
                worldPose.m32() - (float) cameraPos.z);
        return cameraRelativePose;
    }

    /**
     * Ejects one shell with the same random velocity on the main model and the LOD model, using
     * shell render index 0 on each.
     */
    private static void popFirstShell(GunDisplayInstance display) {
        if (display.getShellEjection() == null) {
            return;
        }
        Vector3f randomVelocity = display.getShellEjection().getRandomVelocity();
        BedrockGunModel gunModel = display.getGunModel();
        if (gunModel != null) {
            ShellRender shellRender = gunModel.getShellRender(0);
            if (shellRender != null) {
                shellRender.addShell(randomVelocity);
            }
        }
        Pair<BedrockGunModel, ResourceLocation> lodModel = display.getLodModel();
        if (lodModel != null) {
            ShellRender lodShellRender = lodModel.getLeft().getShellRender(0);
            if (lodShellRender != null) {
                lodShellRender.addShell(randomVelocity);
            }
        }
    }

    /**
     * Scales, mirrors about Y, applies the random Z spin, then offsets by yOffset and the forward
     * offset before drawing the shared model.
     */
    private static void renderMirroredMuzzleFlashLayer(PoseStack poseStack, MultiBufferSource multiBufferSource,
                                                       RenderType renderType, int light, int overlay, float scale,
                                                       float randomRotate, float yOffset) {
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        poseStack.mulPose(Axis.YP.rotationDegrees(NPC_MUZZLE_FLASH_MIRROR_ROTATION));
        poseStack.mulPose(Axis.ZP.rotationDegrees(randomRotate));
        poseStack.translate(0.0F, yOffset, NPC_MUZZLE_FLASH_MIRROR_FORWARD_OFFSET);
        NPC_MIRRORED_MUZZLE_FLASH_MODEL.renderToBuffer(poseStack, multiBufferSource.getBuffer(renderType),
                light, overlay, -1);
        poseStack.popPose();
    }

    private static boolean shouldDebugEntity(BaseTaczCombatEntity entity) {
        return false;
    }

    /**
     * Per-entity data: the gun key and display it was built for, the flash timing, and the live
     * muzzle pose captured during rendering.
     */
    private static final class NpcGunEffectsState {
        private final String gunKey;
        private final GunDisplayInstance display;
        private final MuzzleFlashState muzzleFlash = new MuzzleFlashState();
        private Matrix4f muzzlePose;
        private Matrix3f muzzleNormal;
        private long lastMuzzlePoseTick = Long.MIN_VALUE;

        private NpcGunEffectsState(String gunKey, GunDisplayInstance display) {
            this.gunKey = gunKey;
            this.display = display;
        }

        /**
         * Fresh means captured within the last 2 game ticks of the client level; false when no
         * level is loaded.
         */
        private boolean hasFreshLiveMuzzlePose() {
            if (Minecraft.getInstance().level == null) {
                return false;
            }
            return muzzlePose != null
                    && Minecraft.getInstance().level.getGameTime() - lastMuzzlePoseTick <= 2L;
        }

        /**
         * Best tracer start: a fresh live pose, then the flash snapshot while within 50 ms of the
         * shot, then any older live pose, which may be null.
         */
        private Matrix4f getBulletRenderPose() {
            if (hasFreshLiveMuzzlePose()) {
                return muzzlePose;
            }
            if (muzzleFlash.hasRenderableSnapshot() && muzzleFlash.snapshotPose != null) {
                return muzzleFlash.snapshotPose;
            }
            return muzzlePose;
        }

        /**
         * Names the branch getBulletRenderPose takes, in the same order, for logging.
         */
        private String getBulletRenderPoseSource() {
            if (hasFreshLiveMuzzlePose()) {
                return "live";
            }
            if (muzzleFlash.hasRenderableSnapshot() && muzzleFlash.snapshotPose != null) {
                return "flash_snapshot";
            }
            return muzzlePose != null ? "stale_live" : "none";
        }
    }

    /**
     * Per-entity flash timing; shootTimeStamp -1 means no shot yet.
     */
    private static final class MuzzleFlashState {
        private long shootTimeStamp = -1L;
        private boolean startMark = false;
        private float randomRotate = 0.0F;
        private Matrix3f snapshotNormal;
        private Matrix4f snapshotPose;

        /**
         * Records the shot time and a random spin in [0, 360) and sets startMark so the next
         * capture takes a new snapshot.
         */
        private void markShot() {
            this.shootTimeStamp = System.currentTimeMillis();
            this.startMark = true;
            this.randomRotate = (float) (Math.random() * 360.0D);
            this.snapshotNormal = null;
            this.snapshotPose = null;
        }

        /**
         * True only with both matrices set and no more than 50 ms since the last shot.
         */
        private boolean hasRenderableSnapshot() {
            return snapshotNormal != null
                    && snapshotPose != null
                    && shootTimeStamp >= 0L
                    && System.currentTimeMillis() - shootTimeStamp <= NPC_MUZZLE_FLASH_TIME_RANGE;
        }

        private boolean prepareSnapshot(Matrix3f latestNormal, Matrix4f latestPose) {
            if (shootTimeStamp < 0L) {
                return false;
            }
            long time = System.currentTimeMillis() - shootTimeStamp;
            if (time > NPC_MUZZLE_FLASH_TIME_RANGE) {
                return false;
            }
            if (startMark) {
                snapshotNormal = new Matrix3f(latestNormal);
                snapshotPose = new Matrix4f(latestPose);
                startMark = false;
            }
            return snapshotNormal != null && snapshotPose != null;
        }
    }

    /**
     * Immutable copy of the bridge values taken before an NPC render, with matrices copied so
     * later bridge changes cannot alter them.
     */
    private static final class GlobalMuzzleFlashState {
        private final boolean isSelf;
        private final long shootTimeStamp;
        private final boolean startMark;
        private final float randomRotate;
        private final Matrix3f normal;
        private final Matrix4f pose;

        private GlobalMuzzleFlashState(boolean isSelf, long shootTimeStamp, boolean startMark, float randomRotate,
                                       Matrix3f normal, Matrix4f pose) {
            this.isSelf = isSelf;
            this.shootTimeStamp = shootTimeStamp;
            this.startMark = startMark;
            this.randomRotate = randomRotate;
            this.normal = normal == null ? null : new Matrix3f(normal);
            this.pose = pose == null ? null : new Matrix4f(pose);
        }
    }

}
