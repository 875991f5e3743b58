/*
 * Keeps server-side, non-player living entities tied to a Sable coordinate space across save and
 * load. While an entity ticks normally, refreshAnchor records its space id, local position and
 * world position in a weak map; save writes that record under one NBT key and read turns the key
 * back into a record flagged as pending restore. shouldSkipTick is meant to run each tick: while a
 * restore is pending it retries restoreCoordinateSpaceAnchor, pins the entity at its saved world
 * position and returns true, until the restore succeeds or times out. preparePortableEntityData
 * strips the key from a tag at every depth.
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class SableLivingEntityLoadAnchorService {
    private static final String SABLE_LOAD_ANCHOR_NBT = "HywSableLoadAnchor";

    /**
     * Failed restore attempts allowed before the pending record is dropped and the entity ticks
     * normally where it stands.
     */
    private static final int RESTORE_TIMEOUT_TICKS = 600;

    /**
     * Weak keys let the map forget entities nothing else references; no entry means no known
     * anchor.
     */
    private static final Map<LivingEntity, AnchorState> ANCHOR_STATES = new WeakHashMap<>();

    private SableLivingEntityLoadAnchorService() {
    }

    public static void save(LivingEntity entity, CompoundTag compound) {
        if (!shouldHandle(entity)) {
            return;
        }
        // Refreshed first so the record matches the current position, unless a restore is pending,
        // in which case the loaded record is written back unchanged.
        refreshAnchor(entity);

        AnchorState state = ANCHOR_STATES.get(entity);
        if (state == null) {
            return;
        }

        Vec3 worldPosition = state.worldPosition == null ? entity.position() : state.worldPosition;
        CompoundTag anchorTag = new CompoundTag();
        anchorTag.putUUID("SubLevelId", state.subLevelId);
        anchorTag.putDouble("LocalX", state.localPosition.x);
        anchorTag.putDouble("LocalY", state.localPosition.y);
        anchorTag.putDouble("LocalZ", state.localPosition.z);
        anchorTag.putDouble("WorldX", worldPosition.x);
        anchorTag.putDouble("WorldY", worldPosition.y);
        anchorTag.putDouble("WorldZ", worldPosition.z);
        compound.put(SABLE_LOAD_ANCHOR_NBT, anchorTag);
    }

    public static void read(LivingEntity entity, CompoundTag compound) {
        // Any previous record is cleared first, so a tag without a complete anchor leaves the
        // entity unanchored.
        ANCHOR_STATES.remove(entity);
        if (!shouldHandle(entity) || !compound.contains(SABLE_LOAD_ANCHOR_NBT)) {
            return;
        }

        CompoundTag anchorTag = compound.getCompound(SABLE_LOAD_ANCHOR_NBT);
        if (!anchorTag.hasUUID("SubLevelId") || !anchorTag.contains("LocalX")
                || !anchorTag.contains("LocalY") || !anchorTag.contains("LocalZ")) {
            return;
        }

        // World coordinates are optional; missing ones fall back to the entity's position at read
        // time.
        Vec3 worldPosition = anchorTag.contains("WorldX") && anchorTag.contains("WorldY")
                && anchorTag.contains("WorldZ")
                ? new Vec3(anchorTag.getDouble("WorldX"), anchorTag.getDouble("WorldY"), anchorTag.getDouble("WorldZ"))
                : entity.position();
        // Marked pending so the next shouldSkipTick attempts the restore instead of capturing a
        // fresh anchor.
        ANCHOR_STATES.put(entity, new AnchorState(
                anchorTag.getUUID("SubLevelId"),
                new Vec3(anchorTag.getDouble("LocalX"), anchorTag.getDouble("LocalY"), anchorTag.getDouble("LocalZ")),
                worldPosition,
                true
        ));
    }

    public static void preparePortableEntityData(CompoundTag compound) {
        if (compound == null || compound.isEmpty()) {
            return;
        }

        // Removed here and, through recursion, from every compound nested in child compounds or
        // lists, so read finds no anchor anywhere in the result.
        compound.remove(SABLE_LOAD_ANCHOR_NBT);
        for (String key : new ArrayList<>(compound.getAllKeys())) {
            Tag tag = compound.get(key);
            if (tag instanceof CompoundTag childCompound) {
                preparePortableEntityData(childCompound);
            } else if (tag instanceof ListTag listTag) {
                preparePortableListData(listTag);
            }
        }
    }

    private static void preparePortableListData(ListTag listTag) {
        for (Tag tag : listTag) {
            if (tag instanceof CompoundTag childCompound) {
                preparePortableEntityData(childCompound);
            } else if (tag instanceof ListTag childList) {
                preparePortableListData(childList);
            }
        }
    }

    public static boolean shouldSkipTick(Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity) || !shouldHandle(livingEntity)) {
            return false;
        }

        AnchorState state = ANCHOR_STATES.get(livingEntity);
        if (state == null || !state.restorePending) {
            refreshAnchor(livingEntity);
            return false;
        }

        // When the compat layer reports unavailable, the pending record is dropped at once instead
        // of waiting out the timeout.
        if (!SableEntityRotationCompat.isAvailable()) {
            ANCHOR_STATES.remove(livingEntity);
            return false;
        }

        if (SableEntityRotationCompat.restoreCoordinateSpaceAnchor(
                livingEntity, state.subLevelId, state.localPosition
        )) {
            // On success, motion and fall distance are reset and the anchor is re-captured from
            // the restored position.
            state.restorePending = false;
            state.restoreTicks = 0;
            livingEntity.setDeltaMovement(Vec3.ZERO);
            livingEntity.fallDistance = 0.0f;
            refreshAnchor(livingEntity);
            return false;
        }

        // Pre-incremented, so the 601st failed attempt drops the record.
        if (++state.restoreTicks > RESTORE_TIMEOUT_TICKS) {
            ANCHOR_STATES.remove(livingEntity);
            return false;
        }

        // Until then the entity is held at its saved world position with no motion and no
        // accumulated fall distance, and true tells the caller to skip this tick.
        Vec3 holdPosition = state.worldPosition == null ? livingEntity.position() : state.worldPosition;
        livingEntity.setPos(holdPosition.x, holdPosition.y, holdPosition.z);
        livingEntity.setDeltaMovement(Vec3.ZERO);
        livingEntity.fallDistance = 0.0f;
        return true;
    }

    private static void refreshAnchor(LivingEntity entity) {
        AnchorState existingState = ANCHOR_STATES.get(entity);
        // A pending record is never overwritten, so a save before the restore completes keeps the
        // loaded anchor.
        if (existingState != null && existingState.restorePending) {
            return;
        }

        SableEntityRotationCompat.CoordinateSpaceAnchor anchor =
                SableEntityRotationCompat.captureCoordinateSpaceAnchor(entity);
        if (anchor != null) {
            ANCHOR_STATES.put(entity, new AnchorState(
                    anchor.coordinateSpaceId(),
                    anchor.localPosition(),
                    entity.position(),
                    false
            ));
            return;
        }

        // With no live anchor, the old record is dropped only when its space is known to be
        // loaded; otherwise it is kept so it still gets saved.
        if (existingState != null && SableEntityRotationCompat.isAvailable()
                && SableEntityRotationCompat.isCoordinateSpaceLoaded(entity.level(), existingState.subLevelId)) {
            ANCHOR_STATES.remove(entity);
        }
    }

    /**
     * Players and client-side entities are never anchored.
     */
    private static boolean shouldHandle(LivingEntity entity) {
        return entity != null && !entity.level().isClientSide && !(entity instanceof Player);
    }

    /**
     * restorePending and restoreTicks are the only mutable fields; the rest is fixed when the
     * record is created.
     */
    private static final class AnchorState {
        private final UUID subLevelId;
        private final Vec3 localPosition;
        private final Vec3 worldPosition;
        private boolean restorePending;
        private int restoreTicks;

        private AnchorState(UUID subLevelId, Vec3 localPosition, Vec3 worldPosition, boolean restorePending) {
            this.subLevelId = subLevelId;
            this.localPosition = localPosition;
            this.worldPosition = worldPosition;
            this.restorePending = restorePending;
        }
    }
}
