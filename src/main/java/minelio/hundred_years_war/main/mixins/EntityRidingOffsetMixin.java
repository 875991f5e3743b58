/*
 * Replaces the seat position that any horse-type entity reports for players and combat entities,
 * keeping the normal horizontal offset but setting the height to the horse's bounding-box height
 * times a factor times the scale. Players get a fixed factor of 0.75, and only on horses
 * registered under the two namespaces listed below. Combat entities supply their own factor. Other
 * passengers and non-horse entities keep the unchanged result.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Shift the riding attachment point of players and combat entities on horses,
 * scaling the height by a factor of the horse's bounding box height.
 */
@Mixin(Entity.class)
public class EntityRidingOffsetMixin {

    @Inject(
        method = "getPassengerAttachmentPoint(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/EntityDimensions;F)Lnet/minecraft/world/phys/Vec3;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void hyw$getPassengerAttachmentPoint(
        Entity passenger,
        EntityDimensions dimensions,
        float scale,
        CallbackInfoReturnable<Vec3> cir
    ) {
        // The double cast is needed because the mixin class is not statically an Entity.
        Entity entity = (Entity)(Object)this;
        if (!(entity instanceof AbstractHorse horse)) {
            return;
        }
        double ridingOffsetFactor;
        if (passenger instanceof Player) {
            if (!hyw$shouldAdjustPlayerPassenger(horse)) {
                return; // 保持原版玩家坐骑高度
            }
            // Example: a horse 1.6 tall at scale 1.0 seats the player at y = 1.6 × 0.75 × 1.0 =
            // 1.2.
            ridingOffsetFactor = 0.75;
        } else if (passenger instanceof BaseCombatEntity combatEntity) {
            ridingOffsetFactor = combatEntity.getRidingOffsetFactor();
        } else {
            return;
        }

        // The passenger's slot picks which PASSENGER attachment is used, so x and z still match
        // the normal seat for that position.
        int passengerIndex = horse.getPassengers().indexOf(passenger);
        Vec3 defaultAttachment = dimensions.attachments().getClamped(
            EntityAttachment.PASSENGER,
            passengerIndex,
            horse.getYRot()
        );
        // Setting the return value cancels the normal computation; only y differs from the rotated
        // default attachment.
        cir.setReturnValue(new Vec3(
            defaultAttachment.x,
            horse.getBbHeight() * ridingOffsetFactor * scale,//系数缩放
            defaultAttachment.z
        ));
    }

    /**
     * Unregistered types, or types from any other namespace, return false, so player height stays
     * unchanged there.
     */
    private static boolean hyw$shouldAdjustPlayerPassenger(AbstractHorse horse) {
        ResourceLocation horseId = BuiltInRegistries.ENTITY_TYPE.getKey(horse.getType());
        if (horseId == null) {
            return false;
        }
        String namespace = horseId.getNamespace();
        return "minecraft".equals(namespace) || "hundred_years_war".equals(namespace);
    }
}
