/*
 * Server-side helpers for a puppet entity that may carry its owner player as a passenger while the
 * owner is in freecam; every method casts the IPuppet to Entity. checkOwnerFreecamStatus decides
 * whether the puppet should go and hands the removal to removePuppetSafely. That method dismounts
 * player riders, moves them onto the puppet's own vehicle if it has one, discards the puppet and
 * restores the owner's visibility. The remaining methods make the puppet mirror its rider: the
 * rider's health, max health and offhand are copied onto the puppet, damage is passed to the
 * rider, and the rider's rotation follows the puppet or its horse.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;

public class PuppetUtils {

    public static final double PLAYER_SPRINT_EQUIVALENT_MOVEMENT_SPEED = Math.sqrt(0.10400000000000001);

    /**
     * Removal rules, checked in order: with no owner UUID, the puppet is discarded directly with
     * no dismount or visibility restore. If the owner is not in freecam, it is removed safely. If
     * the owner is online in creative or spectator, it is removed safely. An owner who is offline
     * but still marked as in freecam keeps the puppet.
     */
    public static void checkOwnerFreecamStatus(IPuppet puppet) {
        Entity puppetEntity = (Entity) puppet;

        if (puppetEntity.level().isClientSide) {
            return;
        }

        java.util.UUID ownerUUID = puppet.getOwnerUUID();
        if (ownerUUID == null) {
            puppetEntity.discard();
            return;
        }

        if (!FreecamStateManager.isPlayerInFreecam(puppet.getOwnerUUID())) {
            removePuppetSafely(puppet);
            return;
        }

        // getPlayer gives null when the owner is not online, and in that case the game-mode check
        // is skipped.
        ServerPlayer owner = puppetEntity.level().getServer().getPlayerList().getPlayer(puppet.getOwnerUUID());
        if (owner != null) {
            GameType gameType = owner.gameMode.getGameModeForPlayer();
            if (gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR) {
                removePuppetSafely(puppet);
            }
        }
    }

    /**
     * The owner is looked up before the puppet is discarded. Each server-player rider is
     * dismounted and put back at its own position and rotation; if the puppet was riding a vehicle
     * that still exists, the player mounts it with force and takes a horse's yaw. Only then does
     * the puppet leave its vehicle and get discarded. Riders that are not players are not handled
     * here.
     */
    public static void removePuppetSafely(IPuppet puppet) {
        Entity puppetEntity = (Entity) puppet;

        if (puppetEntity.level().isClientSide) return;

        ServerPlayer owner = puppet.getOwnerUUID() == null ? null :
                puppetEntity.level().getServer().getPlayerList().getPlayer(puppet.getOwnerUUID());

        Entity puppetVehicle = null;
        if (puppetEntity.isPassenger()) {
            puppetVehicle = puppetEntity.getVehicle();
        }

        if (!puppetEntity.getPassengers().isEmpty()) {
            for (Entity passenger : puppetEntity.getPassengers()) {
                if (passenger instanceof ServerPlayer) {
                    ServerPlayer player = (ServerPlayer) passenger;

                    double playerX = player.getX();
                    double playerY = player.getY();
                    double playerZ = player.getZ();
                    float playerYRot = player.getYRot();
                    float playerXRot = player.getXRot();

                    player.stopRiding();

                    // Dismounting can move the rider, so teleporting to the captured coordinates
                    // and rotation keeps the player exactly where the puppet carried them.
                    player.teleportTo(playerX, playerY, playerZ);
                    player.setYRot(playerYRot);
                    player.setXRot(playerXRot);

                    if (puppetVehicle != null && !puppetVehicle.isRemoved()) {
                        player.startRiding(puppetVehicle, true);

                        if (puppetVehicle instanceof AbstractHorse) {
                            AbstractHorse horse = (AbstractHorse) puppetVehicle;
                            player.setYRot(horse.getYRot());
                            player.setYHeadRot(horse.getYRot());
                        }
                    }
                }
            }
        }

        // The puppet leaves its vehicle only after its riders have been moved onto that vehicle.
        if (puppetEntity.isPassenger()) {
            puppetEntity.stopRiding();
        }

        puppetEntity.discard();

        // Visibility is restored only if the owner was online when the removal started.
        if (owner != null) {
            PuppetPlayerVisibilityManager.restore(owner);
        }
    }

    /**
     * The rider is the source of truth. Max health is copied before health because setHealth
     * clamps to the current maximum. For example, with a rider at 30 of 40 and a puppet with a
     * maximum of 20, raising the maximum first keeps 30 instead of clamping it to 20.
     */
    public static void syncHealthWithPassenger(IPuppet puppet) {
        Entity puppetEntity = (Entity) puppet;
        Entity passenger = puppet.getFirstPassenger();

        if (!(passenger instanceof LivingEntity)) return;

        if (!(puppetEntity instanceof LivingEntity)) return;

        LivingEntity passengerEntity = (LivingEntity) passenger;
        LivingEntity livingPuppet = (LivingEntity) puppetEntity;

        float passengerMaxHealth = passengerEntity.getMaxHealth();
        if (livingPuppet.getMaxHealth() != passengerMaxHealth) {
            livingPuppet.getAttribute(Attributes.MAX_HEALTH).setBaseValue(passengerMaxHealth);
        }

        float passengerHealth = passengerEntity.getHealth();
        if (livingPuppet.getHealth() != passengerHealth) {
            livingPuppet.setHealth(passengerHealth);
        }

        // Runs on every call for a server-player rider, so the player stays hidden and the offhand
        // stays mirrored for as long as the player rides.
        if (passengerEntity instanceof ServerPlayer && !puppetEntity.level().isClientSide) {
            ServerPlayer player = (ServerPlayer) passengerEntity;
            PuppetPlayerVisibilityManager.maintainHidden(player);

            syncOffhandItem(player, livingPuppet);
        }
    }

    private static void syncOffhandItem(ServerPlayer player, LivingEntity puppet) {
        ItemStack playerOffhand = player.getOffhandItem();
        ItemStack puppetOffhand = puppet.getOffhandItem();

        boolean isPuppetUsingTotem = puppetOffhand.is(Items.TOTEM_OF_UNDYING);

        // When the puppet held a totem and the player's offhand is now empty, a totem was used up;
        // another is pulled from inventory so both stay equipped.
        if (isPuppetUsingTotem && playerOffhand.isEmpty()) {
            // The player gets a fresh totem from the inventory if one exists and the puppet gets a
            // copy of it; with none left, the puppet's offhand is emptied.
            ItemStack newTotem = findAndEquipNewTotem(player);

            if (!newTotem.isEmpty()) {
                puppet.setItemSlot(EquipmentSlot.OFFHAND, newTotem.copy());
            } else {
                puppet.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            }
        } else if (!ItemStack.matches(playerOffhand, puppetOffhand)) {
            puppet.setItemSlot(EquipmentSlot.OFFHAND, playerOffhand.copy());
        }
    }

    /**
     * Scans inventory slots in index order and moves the first totem into the offhand as a copy,
     * emptying its slot. It returns the stack object that was taken out, or EMPTY when there is no
     * totem.
     */
    private static ItemStack findAndEquipNewTotem(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.TOTEM_OF_UNDYING)) {
                player.setItemSlot(EquipmentSlot.OFFHAND, stack.copy());
                player.getInventory().setItem(i, ItemStack.EMPTY);
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Damage is passed to the first living passenger, and that hurt result is returned, so this
     * path never damages the puppet. It returns false on the client or when there is no living
     * rider.
     */
    public static boolean handleHurt(IPuppet puppet, DamageSource source, float amount) {
        Entity puppetEntity = (Entity) puppet;

        if (puppetEntity.level().isClientSide) return false;

        Entity firstPassenger = puppet.getFirstPassenger();
        if (firstPassenger instanceof LivingEntity) {
            LivingEntity passengerEntity = (LivingEntity) firstPassenger;

            boolean wasDamaged = passengerEntity.hurt(source, amount);

            return wasDamaged;
        }

        return false;
    }

    /**
     * The rider dismounts where it already is, so leaving the puppet does not move it.
     */
    public static Vec3 getDismountLocationForPassenger(IPuppet puppet, LivingEntity passenger) {
        return passenger.position();
    }

    public static double getPassengerAttachmentYOffset() {
        return 0.35f;
    }

    /**
     * When the puppet rides a horse, the rider copies the horse's yaw and pitch; otherwise it
     * copies the puppet's. A rider that is not a Player, or a puppet that is not a LivingEntity,
     * is left unchanged.
     */
    public static void syncPuppetHeadRotationToPlayer(IPuppet puppet) {
        Entity puppetEntity = (Entity) puppet;
        Entity firstPassenger = puppet.getFirstPassenger();

        if (firstPassenger instanceof Player && puppetEntity instanceof LivingEntity) {
            Player player = (Player) firstPassenger;
            LivingEntity livingPuppet = (LivingEntity) puppetEntity;

            Entity puppetVehicle = puppetEntity.getVehicle();
            if (puppetVehicle instanceof AbstractHorse) {
                AbstractHorse horse = (AbstractHorse) puppetVehicle;
                float horseYaw = horse.getYRot();
                player.setYHeadRot(horseYaw);
                player.setYRot(horseYaw);
                player.setXRot(horse.getXRot());
            } else {
                float puppetYaw = livingPuppet.getYRot();
                player.setYHeadRot(puppetYaw);
                player.setYRot(puppetYaw);
                player.setXRot(livingPuppet.getXRot());
            }
        }
    }
}
