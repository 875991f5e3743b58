package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.NpcHorse;
import minelio.hundred_years_war.main.mixins.EntityAccessor;

@Mod.EventBusSubscriber
public class EntityInteractHandler {
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        Player player = event.getEntity();
        Level world = ((EntityAccessor) player).getLevel();
        InteractionHand hand = event.getHand();
        Entity entity = event.getTarget();
        if (entity instanceof HywHorseEntity && !(entity instanceof NpcHorse) && !world.f_46443_) {
            // The event fires once for each hand, so acting only on the main hand keeps one click
            // from being handled twice.
            if (hand == InteractionHand.MAIN_HAND) {
                if (!entity.m_20197_().isEmpty()) {
                    // Player passengers stay seated; every other passenger is dismounted and loses
                    // its follow target.
                    for (Entity passenger : entity.m_20197_()) {
                        if (!(passenger instanceof Player)) {
                            passenger.m_8127_();
                            ((BaseCombatEntity) passenger).setFollowTarget(null);
                        }
                    }
                } else {
                    // With no passengers, the interaction mounts the player instead.
                    player.m_20329_(entity);
                }
                // Cancelling with SUCCESS stops the default entity interaction from also running.
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
        }
    }
}
