/*
 * Takes over Epic Fight's PatchedEntityRenderer.getMeshProvider at its head and returns the slim
 * mesh accessor from EpicFightSlimMeshHelper whenever the helper has one, for any entity patch
 * passed in. When the helper returns null, the original method runs. With require = 0, a missing
 * target only leaves the injection unapplied.
 */
package minelio.hundred_years_war.client.mixins;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.client.utils.EpicFightSlimMeshHelper;

@Pseudo
@Mixin(targets = "yesman/epicfight/client/renderer/patched/entity/PatchedEntityRenderer", remap = false)
public abstract class EpicFightPatchedEntityRendererSlimMeshMixin {

    @Inject(
            method = "getMeshProvider(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;)Lyesman/epicfight/api/asset/AssetAccessor;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    @Dynamic("Epic Fight optional class/method; unavailable to IDE without mod classpath")
    private void hyw$useSlimMeshForHywEntity(CallbackInfoReturnable<Object> cir) {
        Object slimMesh = EpicFightSlimMeshHelper.getSlimMeshAccessor();
        // A null accessor leaves the original mesh provider in place.
        if (slimMesh != null) {
            // Setting a return value on this cancellable callback ends the method at its head, so
            // the original body is skipped.
            cir.setReturnValue((Object) slimMesh);
        }
    }
}
