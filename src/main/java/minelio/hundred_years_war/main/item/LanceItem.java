/*
 * Lance that can only be held in use while the player is the controlling rider of a
 * BaseCombatEntity mount. It exposes per-tier charge damage through ChargeDamageProvider and
 * applies a one-second cooldown when use is released. It cannot break blocks, and its hit callback
 * reports true only for players riding a BaseCombatEntity.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * 长枪物品，支持冲撞伤害
 * 只有在驾驭坐骑时才能使用
 */
public class LanceItem extends Item implements ChargeDamageProvider {
    
    // 各等级冲撞伤害值
    private static final float[] CHARGE_DAMAGE_BY_LEVEL = {15.0f, 20.0f, 25.0f, 30.0f};
    
    public LanceItem(Properties pProperties) {
        super(pProperties);
    }
    
    @Override
    public UseAnim getUseAnimation(ItemStack pStack) {
        return UseAnim.SPEAR;
    }
    
    @Override
    public int getUseDuration(ItemStack pStack, LivingEntity pEntity) {
        // Use can last up to 72000 ticks, so in practice it ends when the player lets go, which
        // runs releaseUsing.
        return 72000;
    }
    
    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack itemStack = player.getItemInHand(hand);
        
        // 只在骑乘时可以使用
        if (player.getVehicle() instanceof BaseCombatEntity baseCombatEntity && 
            baseCombatEntity.getControllingPassenger() == player) {
            // Both conditions must hold: riding a BaseCombatEntity and being its controlling
            // passenger. A rider who is not steering gets fail.
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(itemStack);
        }
        
        return InteractionResultHolder.fail(itemStack);
    }
    
    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        return false; // 不能用来破坏方块
    }
    
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // 只在骑乘时返回 true
        if (attacker instanceof Player player && player.getVehicle() instanceof BaseCombatEntity) {
            // Unlike use, this checks only the vehicle type, not whether the player controls it.
            return true;
        }
        return false;
    }
    
    @Override
    public float getChargeDamage(int armorTier) {
        // 将等级限制在数组范围内
        int index = Math.min(Math.max(armorTier, 0), CHARGE_DAMAGE_BY_LEVEL.length - 1);
        // The index is clamped to 0..3, so tier -1 gives 15, tier 2 gives 25 and tier 7 gives 30.
        return CHARGE_DAMAGE_BY_LEVEL[index];
    }
    
    @Override
    public void releaseUsing(ItemStack stack, Level world, LivingEntity user, int remainingUseTicks) {
        if (user instanceof Player player && player.getVehicle() instanceof BaseCombatEntity baseCombatEntity && 
            baseCombatEntity.getControllingPassenger() == player) {
            int useTime = this.getUseDuration(stack, user) - remainingUseTicks;
        }
        
        // 添加冷却时间
        if (user instanceof Player player) {
            // Applied to any player releasing the item, mounted or not.
            player.getCooldowns().addCooldown(this, 20); // 1秒冷却
        }
    }
}
