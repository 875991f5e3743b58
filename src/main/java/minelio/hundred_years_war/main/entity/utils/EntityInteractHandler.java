/*
 * Handles a player's right-click on a horse on the server: riders that are not players are
 * dismounted, or, if the horse has no riders, the player mounts it, and the click is then
 * cancelled.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.NpcHorse;
import minelio.hundred_years_war.main.mixins.EntityAccessor;

@EventBusSubscriber
public class EntityInteractHandler {
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        Player player = event.getEntity();
        Level world = ((EntityAccessor) player).getLevel();
        InteractionHand hand = event.getHand();
        Entity entity = event.getTarget();
        // Client-side events and NpcHorse targets are left untouched, so they keep their default
        // handling.
        if (entity instanceof HywHorseEntity && !(entity instanceof NpcHorse) && !world.isClientSide) {
            // Off-hand clicks are neither handled nor cancelled.
            if (hand == InteractionHand.MAIN_HAND) {
                if (!entity.getPassengers().isEmpty()) {
                    for (Entity passenger : entity.getPassengers()) {
                        // Player riders stay seated; other riders are dismounted, and combat
                        // entities also have their follow target cleared.
                        if (!(passenger instanceof Player)) {
                            passenger.stopRiding();
                            if (passenger instanceof BaseCombatEntity) {
                                ((BaseCombatEntity) passenger).setFollowTarget(null);
                            }
                        }
                    }
                } else {
                    player.startRiding(entity);
                }
                // The click is cancelled with SUCCESS even when every rider was a player and
                // nothing changed.
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
        }
    }
}
