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

/**
 * Overrides getPickRange for any caller, not only pick, whenever the main hand holds a pike.
 */
@Mixin(MultiPlayerGameMode.class)
public class PlayerAttackReachMixin {
    @Inject(method = "getPickRange", at = @At("HEAD"), cancellable = true)
    private void getAttackReach(CallbackInfoReturnable<Float> cir) {
        // With no player, vanilla computes the range.
        if(Minecraft.m_91087_().f_91074_ == null){
            return;
        }
        Player player = Minecraft.m_91087_().f_91074_;
        ItemStack mainHandItem = player.m_21205_();
        if(mainHandItem.m_41720_() instanceof PikeItem){
            PikeItem pike = (PikeItem) mainHandItem.m_41720_();
            // Cancels the vanilla body; other items fall through to it.
            cir.setReturnValue(pike.getAttackReach());
            return;
        }
    }
}
