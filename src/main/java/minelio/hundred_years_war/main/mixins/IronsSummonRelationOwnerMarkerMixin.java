/*
 * After a summon is given an owner, copies the owner's relation identity onto the summon and then
 * logs both entities for relation debugging.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Pseudo
@Mixin(targets = "io/redspace/ironsspellbooks/capabilities/magic/SummonManager", remap = false)
public abstract class IronsSummonRelationOwnerMarkerMixin {
    /**
     * RETURN runs after setOwner's own work, at each of its exits. Logging comes after the copy,
     * so the summon identity and marker it prints are the values the copy just wrote.
     */
    @Inject(method = "setOwner", at = @At("RETURN"), remap = false)
    private static void hyw$markRelationOwner(Entity summon, Entity owner, CallbackInfo ci) {
        ServerRelationHelper.copyRelationIdentity(owner, summon);
        HywLogger.relationTargetInfo(
                HywLogger.LOGGER,
                "[RelationTargetDebug] summon_owner_marked summon={} owner={} owner_identity={} summon_identity={} summon_marker={}",
                ServerRelationHelper.describeEntity(summon),
                ServerRelationHelper.describeEntity(owner),
                ServerRelationHelper.describeRelationIdentity(owner),
                ServerRelationHelper.describeRelationIdentity(summon),
                ServerRelationHelper.describeRelationMarker(summon));
    }
}
