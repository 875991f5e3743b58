/*
 * Server-side firearm item. A right-click checks for a bullet in the inventory (skipped in
 * creative) and refuses while on cooldown. It then plays a loud shot, spawns one BulletEntity
 * along the player's look direction with a random angular spread, shows muzzle smoke and flame,
 * removes one bullet via consumeAmmo and starts a 100-tick cooldown. The client side runs none of
 * these steps and just returns success. The presence check and consumeAmmo both match the same
 * registered bullet item, so what is found is what gets removed.
 */
package minelio.hundred_years_war.main.item;

import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HandgonneItem extends Item {
    
    private static final int COOLDOWN_TIME = 100; // 5秒CD (100 ticks)
    /**
     * Full width in degrees of the random spread: each axis gets (nextFloat - 0.5) * 5, an offset
     * in [-2.5, 2.5).
     */
    private static final float INACCURACY = 5.0f; // 轻微散布
    
    public HandgonneItem(Properties pProperties) {
        super(pProperties);
    }
    
    @Override
    public UseAnim getUseAnimation(ItemStack pStack) {
        return UseAnim.NONE;
    }
    
    @Override
    public InteractionResultHolder<ItemStack> use(Level pLevel, Player pPlayer, InteractionHand pUsedHand) {
        ItemStack itemStack = pPlayer.getItemInHand(pUsedHand);
        
        if (!pLevel.isClientSide) {
            // 检查是否有子弹
            boolean hasBullet = pPlayer.getAbilities().instabuild || 
                               pPlayer.getInventory().hasAnyOf(Set.of(HywItemRegistry.BULLET.get()));
            
            // The ammo test runs before the cooldown test, so a player with no bullets hears the
            // fail sound even while on cooldown, whereas a cooldown alone fails silently.
            if (!hasBullet) {
                // 没有子弹，播放失败音效
                pLevel.playSound(null, pPlayer.getX(), pPlayer.getY(), pPlayer.getZ(),
                        SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 1.0F, 1.0F);
                return InteractionResultHolder.fail(itemStack);
            }
            
            // 检查冷却
            if (pPlayer.getCooldowns().isOnCooldown(this)) {
                return InteractionResultHolder.fail(itemStack);
            }
            
            // This single random source feeds the shot pitch (1.4 up to 1.8) and both aim offsets.
            RandomSource random = pPlayer.getRandom();
            
            // 播放射击音效
            pLevel.playSound(null, pPlayer.getX(), pPlayer.getY(), pPlayer.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 8.0F, 1.4F + random.nextFloat() * 0.4F);            
            
                // 给子弹添加轻微的散布
                float xRotInacc = (random.nextFloat() - 0.5f) * INACCURACY;
                float yRotInacc = (random.nextFloat() - 0.5f) * INACCURACY;
                
                // 创建并发射子弹
                BulletEntity bullet = new BulletEntity(HywEntityRegistry.BULLET.get(), pPlayer, pLevel);
                bullet.setBaseDamage(1.5); // 弹丸伤害
                
                // 计算发射方向（基于玩家视线 + 散布）
                bullet.shootFromRotation(pPlayer, 
                    pPlayer.getXRot() + xRotInacc, 
                    pPlayer.getYRot() + yRotInacc, 
                    0.0F, 
                    10.0F, // 发射速度
                    1.0F); // 弹道精度
                
                // Once the bullet is spawned, nothing stops the rest of the sequence: cooldown and
                // stat always follow, and a non-creative shot always costs a bullet. The particles
                // appear 1.5 blocks out along the look vector, 0.35 below eye height.
                pLevel.addFreshEntity(bullet);
            
            
            // 生成射击粒子效果
            if (pLevel instanceof ServerLevel) {
                // 烟雾
              ((ServerLevel) pLevel).sendParticles(
  
                ParticleTypes.SMOKE,
                pPlayer.getX() + pPlayer.getLookAngle().x * 1.5,
                pPlayer.getY() + pPlayer.getEyeHeight() - 0.35 + pPlayer.getLookAngle().y * 1.5,
                pPlayer.getZ() + pPlayer.getLookAngle().z * 1.5,
                20, 0.1, 0.1, 0.1, 0.02);
                        
                ((ServerLevel) pLevel).sendParticles(
                    ParticleTypes.FLAME,
                    pPlayer.getX() + pPlayer.getLookAngle().x * 1.5,
                    pPlayer.getY() + pPlayer.getEyeHeight() - 0.35 + pPlayer.getLookAngle().y * 1.5,
                    pPlayer.getZ() + pPlayer.getLookAngle().z * 1.5,
                    5, 0.1, 0.1, 0.1, 0.2);
            }
            
            // 消耗子弹
            if (!pPlayer.getAbilities().instabuild) {
                // Creative players skip both the ammo check above and this removal.
                consumeAmmo(pPlayer);
            }
            
            // 设置冷却
            pPlayer.getCooldowns().addCooldown(this, COOLDOWN_TIME);
            
            // 增加统计
            pPlayer.awardStat(Stats.ITEM_USED.get(this));
        }
        
        // Reached on both sides; the client makes no ammo or cooldown test, so it always reports
        // success.
        return InteractionResultHolder.success(itemStack);
    }
    
    /**
     * Scans slots in index order and takes one bullet from the first matching stack only; the
     * break stops after that single removal. It changes nothing if no slot holds a bullet, which
     * use has already ruled out.
     */
    private void consumeAmmo(Player player) {
        // 查找并消耗子弹
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack itemStack = player.getInventory().getItem(i);
            if (itemStack.getItem() == HywItemRegistry.BULLET.get()) {
                itemStack.shrink(1);
                if (itemStack.isEmpty()) {
                    // An emptied stack is replaced by the shared EMPTY stack in that slot.
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                }
                break;
            }
        }
    }
    
    @Override
    public int getUseDuration(ItemStack pStack, LivingEntity pEntity) {
        return 40; // 使用持续时间
    }
}
