/*
 * Makes MultiPlayerGameMode.getPickRange return the held pike's attack reach for the local player
 * by setting the result at the method head and skipping the vanilla body. With no player or no
 * pike in the main hand, the method runs unchanged.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.item.PikeItem;

@Mixin(MultiPlayerGameMode.class)
public class PlayerAttackReachMixin {
    @Inject(method = "getPickRange", at = @At("HEAD"), cancellable = true)
    private void getAttackReach(CallbackInfoReturnable<Float> cir) {
        // This mixin has no shadowed client field, so it reads the player from the global client
        // instance.
        if(Minecraft.getInstance().player == null){
            return;
        }
        Player player = Minecraft.getInstance().player;
        ItemStack mainHandItem = player.getMainHandItem();
        if(mainHandItem.getItem() instanceof PikeItem){
            PikeItem pike = (PikeItem) mainHandItem.getItem();
            // Setting a return value on this cancellable injection makes getPickRange return at
            // once with the pike's reach.
            cir.setReturnValue(pike.getAttackReach());
            return;
        }
    }
}
