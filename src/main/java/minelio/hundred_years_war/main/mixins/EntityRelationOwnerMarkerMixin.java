/*
 * Carries the RelationOwnerMarkedEntity marker on every entity, both in memory and through entity
 * NBT. Three unique fields hold the state, and the mark and clear methods keep them consistent:
 * marking a UUID drops the null flag, marking known-null drops the UUID, and clearing resets all
 * three. Saving adds a nested compound only when a marker exists. Loading first clears the marker
 * and then rebuilds it from that compound, so NBT without the compound loads as unmarked.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.utils.RelationOwnerMarkedEntity;

/**
 * Adds a small runtime/NBT marker to every Minecraft entity.
 *
 * - no marker: unknown owner
 * - marker + null owner: known no-owner entity
 * - marker + owner UUID: owner hint
 */
@Mixin(Entity.class)
public abstract class EntityRelationOwnerMarkerMixin implements RelationOwnerMarkedEntity {
    /**
     * Key of the nested compound in the entity's saved tag; the two keys below are looked up only
     * inside that compound.
     */
    @Unique private static final String HYW_RELATION_IDENTITY_TAG = "HundredYearsWarRelationIdentity";
    @Unique private static final String HYW_RELATION_OWNER_UUID_TAG = "OwnerUUID";
    @Unique private static final String HYW_KNOWN_NULL_OWNER_TAG = "KnownNullOwner";

    @Unique private boolean hyw$hasRelationIdentityMarker;
    @Unique private boolean hyw$knownNullRelationOwner;
    @Unique private UUID hyw$markedRelationOwnerUUID;

    @Inject(method = "saveWithoutId(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"))
    private void hyw$saveRelationIdentityMarker(CompoundTag compound, CallbackInfoReturnable<CompoundTag> cir) {
        // Unmarked entities write nothing, which the load hook reads back as unmarked.
        if (!hyw$hasRelationIdentityMarker) return;
        CompoundTag marker = new CompoundTag();
        // The known-null flag is always written, and the UUID only when one is set.
        marker.putBoolean(HYW_KNOWN_NULL_OWNER_TAG, hyw$knownNullRelationOwner);
        if (hyw$markedRelationOwnerUUID != null) marker.putUUID(HYW_RELATION_OWNER_UUID_TAG, hyw$markedRelationOwnerUUID);
        compound.put(HYW_RELATION_IDENTITY_TAG, marker);
    }

    @Inject(method = "load(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void hyw$loadRelationIdentityMarker(CompoundTag compound, CallbackInfo ci) {
        // Clearing first means loading onto an existing entity never keeps its old marker.
        hyw$clearRelationIdentityMarker();
        // Type 10 is the NBT compound tag type, so a key holding any other tag type is treated as
        // absent.
        if (!compound.contains(HYW_RELATION_IDENTITY_TAG, 10)) return;
        CompoundTag marker = compound.getCompound(HYW_RELATION_IDENTITY_TAG);
        // Known-null wins over a stored UUID. A compound with the flag false and no UUID leaves
        // the entity unmarked even though the compound exists.
        if (marker.getBoolean(HYW_KNOWN_NULL_OWNER_TAG)) hyw$markKnownNullRelationOwner();
        else if (marker.hasUUID(HYW_RELATION_OWNER_UUID_TAG)) hyw$markRelationOwnerUUID(marker.getUUID(HYW_RELATION_OWNER_UUID_TAG));
    }

    @Override public boolean hyw$hasRelationIdentityMarker() { return hyw$hasRelationIdentityMarker; }
    /**
     * Reports known-null only while the marker flag is set as well.
     */
    @Override public boolean hyw$isKnownNullRelationOwner() { return hyw$hasRelationIdentityMarker && hyw$knownNullRelationOwner; }
    @Override public UUID hyw$getMarkedRelationOwnerUUID() { return hyw$markedRelationOwnerUUID; }
    /**
     * A null UUID is recorded as a known no-owner marker, not as clearing the marker.
     */
    @Override public void hyw$markRelationOwnerUUID(UUID ownerUUID) { if (ownerUUID == null) hyw$markKnownNullRelationOwner(); else { hyw$hasRelationIdentityMarker = true; hyw$knownNullRelationOwner = false; hyw$markedRelationOwnerUUID = ownerUUID; } }
    @Override public void hyw$markKnownNullRelationOwner() { hyw$hasRelationIdentityMarker = true; hyw$knownNullRelationOwner = true; hyw$markedRelationOwnerUUID = null; }
    @Override public void hyw$clearRelationIdentityMarker() { hyw$hasRelationIdentityMarker = false; hyw$knownNullRelationOwner = false; hyw$markedRelationOwnerUUID = null; }
}
