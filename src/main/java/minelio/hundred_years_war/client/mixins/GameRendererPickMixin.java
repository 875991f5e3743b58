/*
 * Lengthens the client's crosshair targeting reach in GameRenderer.pick while the local player
 * holds a PikeItem in the main hand. Two hooks work on the same method: one replaces the result of
 * each getPickRange call, and the other replaces the 3.0 double literals in pick. Both read the
 * shadowed client field and return the vanilla value when there is no player or no pike.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

import minelio.hundred_years_war.main.item.PikeItem;

@Mixin(GameRenderer.class)
public class GameRendererPickMixin {
    
    /**
     * Mixin binds this to the GameRenderer's own client field, which is only read here.
     */
    @Shadow
    @Final
    private Minecraft minecraft; // minecraft
    
    /**
     * 方法1: 修改 pick() 方法中调用 getPickRange() 的地方
     */
    @Redirect(
        method = "pick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;getPickRange()F"
        )
    )
    private float redirectGetPickRange(MultiPlayerGameMode instance) {
        // 获取原版返回值
        float original = instance.getPickRange();
        
        // With no local player there is no held item to check, so vanilla reach is kept.
        if (minecraft.player == null) {
            return original;
        }
        
        Player player = minecraft.player;
        ItemStack mainHandItem = player.getMainHandItem();
        
        // 检查玩家主手是否持有 PikeItem
        if (mainHandItem.getItem() instanceof PikeItem pike) {
            // The pike's reach replaces the vanilla range rather than adding to it.
            return pike.getAttackReach();
        }
        
        return original;
    }
    
    /**
     * 方法2: 修改 pick 方法中的 3.0 这个常量
     */
    @ModifyConstant(
        method = "pick",
        constant = @Constant(doubleValue = 3.0D)
    )
    private double modifyDistanceCheck(double originalValue) {
        if (minecraft.player == null) {
            return originalValue;
        }
        
        Player player = minecraft.player;
        ItemStack mainHandItem = player.getMainHandItem();
        
        if (mainHandItem.getItem() instanceof PikeItem pike) {
            // The float reach is widened to double, so a reach of 5.0 turns each matched 3.0 into
            // 5.0.
            return pike.getAttackReach();
        }
        
        return originalValue;
    }
}
