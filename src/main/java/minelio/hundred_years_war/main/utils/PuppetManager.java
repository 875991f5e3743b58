package minelio.hundred_years_war.main.utils;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.puppets.MeleePuppetEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/**
 * Utility class for managing puppet lifecycle (creation/removal).
 * Copies the player's armor, offhand item and a weapon to the puppet.
 */
public class PuppetManager {
    
    /**
     * Puppet types based on player's weapons.
     */
    public enum PuppetType {
        MELEE,
        BOW,
        CROSSBOW
    }
    
    /**
     * Create a puppet for the player.
     * Will select appropriate type based on weapons in hand/inventory.
     * Copies all armor and weapon appropriately.
     * 
     * @param player The player creating the puppet
     * @return The created puppet, or null if creation failed
     */
    public static IPuppet createPuppetForPlayer(ServerPlayer player) {
        // Safety: Only allow puppet mode in survival game mode
        if (player.gameMode.getGameModeForPlayer() != GameType.SURVIVAL) {
            return null;
        }
        
        // An existing puppet is reused only while it is alive and the player is still riding it;
        // any other owned puppet is removed first so at most one puppet per player is found in
        // range.
        IPuppet existingPuppet = findPlayerPuppet(player);
        if (existingPuppet != null) {
            Entity existingEntity = (Entity) existingPuppet;
            if (!existingEntity.isRemoved() && player.getVehicle() == existingEntity) {
                return existingPuppet;
            }
            PuppetUtils.removePuppetSafely(existingPuppet);
        }

        // Determine puppet type
        PuppetType puppetType = determinePuppetType(player);
        
        // Fallback: never fail just because no weapon is found in main-hand/inventory.
        // Default to MELEE puppet so player can still enter puppet state.
        if (puppetType == null) {
            puppetType = PuppetType.MELEE;
        }
        
        // The player's current mount is remembered before dismounting so the puppet can take the
        // player's place on it once spawned.
        Entity playerVehicle = null;
        if (player.isPassenger()) {
            playerVehicle = player.getVehicle();
            player.stopRiding();
        }

        // Create appropriate puppet type
        IPuppet puppet = createPuppetByType(puppetType, player);
        // The registry's create call may yield null; returning here leaves the player already
        // dismounted from the earlier vehicle.
        if (puppet == null) {
            return null;
        }
        
        Entity puppetEntity = (Entity) puppet;
        // Raised by 0.01 so the fresh puppet's box does not start flush with the block below.
        puppetEntity.setPos(player.getX(), player.getY() + 0.01D, player.getZ());
        float headYaw = player.getYHeadRot();
        puppetEntity.setYRot(headYaw);
        puppetEntity.setXRot(player.getXRot());
        
        // For combat puppets, set head/body rotation
        if (puppetEntity instanceof BaseCombatEntity combatPuppet) {
            combatPuppet.setYHeadRot(headYaw);
            combatPuppet.setYBodyRot(headYaw);
            // Puppets are free units; no food requirement by default
            combatPuppet.setRequiresSupply(false);
        }
        
        // The owner UUID must be set before any lookup, because findPlayerPuppet matches puppets
        // by this value.
        puppet.setOwnerUUID(player.getUUID());

        // Copy player's equipment to puppet (including armor)
        copyPlayerEquipmentToPuppet(player, puppet, puppetType);
        
        // Add to level first
        player.level().addFreshEntity(puppetEntity);

        // Put the puppet on the vehicle the player was riding before
        if (playerVehicle != null && !playerVehicle.isRemoved()) {
            // The puppet is mounted only after addFreshEntity, so the vehicle receives an entity
            // that is already in the level; force-riding skips the usual mount checks.
            puppetEntity.startRiding(playerVehicle, true);
            if (playerVehicle instanceof AbstractHorse horse) {
                puppetEntity.setYRot(horse.getYRot());
                puppetEntity.setYBodyRot(horse.getYRot());
                puppetEntity.setYHeadRot(horse.getYRot());
            }
        }

        // Make player ride the puppet
        player.startRiding(puppetEntity, true);

        // Hide the player while riding the puppet
        if (player.getVehicle() == puppetEntity) {
            PuppetPlayerVisibilityManager.hideForPuppet(player);
        }

        // Align the player's yaw with the horse under the puppet, or with the puppet itself
        if (puppetEntity.isPassenger() && puppetEntity.getVehicle() instanceof AbstractHorse horse) {
            player.setYRot(horse.getYRot());
            player.setYHeadRot(horse.getYRot());
        } else {
            player.setYRot(puppetEntity.getYRot());
            player.setYHeadRot(puppetEntity.getYRot());
        }
        
        // Restore saved puppet state if available
        PuppetStateHandler.restorePuppetState(player, puppet);
        
        // Default runtime behavior after creating/restoring puppet.
        if (puppetEntity instanceof BaseCombatEntity combatPuppet) {
            // The strategy is always reset; the command queue is kept only when the server config
            // allows it, otherwise the puppet starts holding with no orders.
            combatPuppet.setAttackStrategy(AttackStrategy.DEFAULT);
            if (!ServerModConfig.INSTANCE.isRestorePuppetCommandQueue()) {
                combatPuppet.clearCommandedGoals();
                combatPuppet.setCommandHold(true);
            }
        }

        return puppet;
    }

    
    /**
     * Remove the player's puppet.
     * Saves puppet state before removal.
     * 
     * @param player The player whose puppet to remove
     */
    public static void removePuppetForPlayer(ServerPlayer player) {
        // Store player's current position before dismounting
        double playerX = player.getX();
        double playerY = player.getY();
        double playerZ = player.getZ();
        float playerYRot = player.getYRot();
        float playerXRot = player.getXRot();
        
        IPuppet puppet = findPlayerPuppet(player);

        Entity puppetVehicle = null;
        
        if (puppet != null) {
            // State is saved while the puppet is still alive, before it is dismounted and
            // discarded.
            PuppetStateHandler.savePuppetState(player, puppet);
        }

        if (puppet != null) {
            Entity puppetEntity = (Entity) puppet;
            if (puppetEntity.isPassenger()) {
                puppetVehicle = puppetEntity.getVehicle();
            }
        }
        
        // Make player dismount first
        if (player.isPassenger() && player.getVehicle() instanceof IPuppet) {
            player.stopRiding();
            
            // Teleport player back to a collision-free spot at the stored position
            player.teleportTo(playerX, findSafePlayerY(player, playerX, playerY, playerZ), playerZ);
            
            // Restore player's rotation
            player.setYRot(playerYRot);
            player.setXRot(playerXRot);
        }
        
        // Remove puppet from world
        if (puppet != null) {
            Entity puppetEntity = (Entity) puppet;
            if (puppetEntity.isPassenger()) {
                puppetEntity.stopRiding();
            }
            puppetEntity.discard();

            // The player takes over the mount the puppet was riding, if that mount still exists.
            if (puppetVehicle != null && !puppetVehicle.isRemoved()) {
                player.startRiding(puppetVehicle, true);
                if (puppetVehicle instanceof AbstractHorse horse) {
                    player.setYRot(horse.getYRot());
                    player.setYHeadRot(horse.getYRot());
                }
            }
        }
        
        // Runs even when no puppet was found, so a player left hidden always gets the recorded
        // visibility back; it does nothing if none was recorded.
        PuppetPlayerVisibilityManager.restore(player);
    }
    
    /**
     * Find the first collision-free Y level at or above the target position.
     * Ensures the player doesn't end up inside blocks.
     * 
     * @param player The player to check collision for
     * @param x Target X position
     * @param y Target Y position (starting point)
     * @param z Target Z position
     * @return Safe Y level, or original Y if already safe
     */
    private static double findSafePlayerY(ServerPlayer player, double x, double y, double z) {
        AABB currentBox = player.getBoundingBox();
        
        // Search upward for a safe position (max 2 blocks up)
        for (double offset = 0; offset <= 2.0D; offset += 0.0625D) { // Small increments for precision
            double testY = y + offset;
            // The current box is shifted by the difference between the target and the current
            // position, so the test box sits at the target without moving the player.
            AABB testBox = currentBox.move(x - player.getX(), testY - player.getY(), z - player.getZ());
            
            if (player.level().noCollision(player, testBox)) {
                return testY;
            }
        }
        
        // If still no safe position found, fall back to the higher of target and current Y
        return Math.max(y, player.getY());
    }
    
    /**
     * Determine puppet type based on player's weapons.
     * Priority: Main hand > Inventory
     * 
     * @param player The player
     * @return PuppetType based on weapon, or null if no weapon
     */
    private static PuppetType determinePuppetType(ServerPlayer player) {
        // Check main hand first
        ItemStack mainhandItem = player.getMainHandItem();
        PuppetType mainHandType = getTypeForItem(mainhandItem);
        if (mainHandType != null) {
            return mainHandType;
        }
        
        // Check inventory
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            PuppetType itemType = getTypeForItem(stack);
            if (itemType != null) {
                return itemType;
            }
        }
        
        // No weapon found
        return null;
    }
    
    /**
     * Get puppet type for a given item.
     * 
     * @param itemStack The item to check
     * @return PuppetType or null if no weapon
     */
    private static PuppetType getTypeForItem(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return null;
        }
        
        Item item = itemStack.getItem();
        
        // Melee weapons: swords and axes
        if (item instanceof SwordItem || item instanceof AxeItem) {
            return PuppetType.MELEE;
        }
        
        // Bow
        if (item instanceof BowItem) {
            return PuppetType.BOW;
        }
        
        // Crossbow
        if (item instanceof CrossbowItem) {
            return PuppetType.CROSSBOW;
        }
        
        return null;
    }
    
    /**
     * Create a puppet entity of the specified type.
     * 
     * @param type Puppet type to create
     * @param player The player (for world access)
     * @return Created puppet or null if failed
     */
    private static IPuppet createPuppetByType(PuppetType type, ServerPlayer player) {
        return switch (type) {
            // The cast to the concrete class fixes the entity type each registry entry must
            // produce.
            case MELEE -> (MeleePuppetEntity) HywEntityRegistry.MELEE_PUPPET.get().create(player.level());
            case BOW -> (BowPuppetEntity) HywEntityRegistry.BOW_PUPPET.get().create(player.level());
            case CROSSBOW -> (CrossbowPuppetEntity) HywEntityRegistry.CROSSBOW_PUPPET.get().create(player.level());
        };
    }
    
    /**
     * Copy player's complete equipment to puppet including armor and weapons.
     * 
     * @param player The player
     * @param puppet The puppet
     * @param puppetType The puppet type
     */
    private static void copyPlayerEquipmentToPuppet(ServerPlayer player, IPuppet puppet, PuppetType puppetType) {
        if (!(puppet instanceof BaseCombatEntity combatEntity)) {
            return;
        }
        
        // Copy all armor slots
        copyArmorToPuppet(player, combatEntity);
        
        // Copy offhand item (shield, totem, etc.)
        ItemStack offhandItem = player.getOffhandItem();
        if (!offhandItem.isEmpty()) {
            // Copies are used, so the player keeps their own gear and the puppet never shares
            // stack instances with it.
            combatEntity.setItemSlot(EquipmentSlot.OFFHAND, offhandItem.copy());
        }
        
        // Copy appropriate weapon to main hand based on puppet type
        ItemStack weaponToEquip = switch (puppetType) {
            case MELEE -> findMeleeWeaponForPlayer(player);
            case BOW -> findBowForPlayer(player);
            case CROSSBOW -> findCrossbowForPlayer(player);
        };
        
        // A ranged puppet with no weapon found keeps whatever main-hand item it spawned with; only
        // a melee puppet is given an empty hand.
        if (!weaponToEquip.isEmpty()) {
            combatEntity.setItemSlot(EquipmentSlot.MAINHAND, weaponToEquip);
        } else if (puppetType == PuppetType.MELEE) {
            combatEntity.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }
    
    /**
     * Copy all armor pieces from player to puppet.
     * 
     * @param player The player
     * @param combatEntity The combat puppet
     */
    private static void copyArmorToPuppet(ServerPlayer player, BaseCombatEntity combatEntity) {
        // Head slot
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!helmet.isEmpty()) {
            combatEntity.setItemSlot(EquipmentSlot.HEAD, helmet.copy());
        }
        
        // Chest slot
        ItemStack chestplate = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!chestplate.isEmpty()) {
            combatEntity.setItemSlot(EquipmentSlot.CHEST, chestplate.copy());
        }
        
        // Legs slot
        ItemStack leggings = player.getItemBySlot(EquipmentSlot.LEGS);
        if (!leggings.isEmpty()) {
            combatEntity.setItemSlot(EquipmentSlot.LEGS, leggings.copy());
        }
        
        // Feet slot
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (!boots.isEmpty()) {
            combatEntity.setItemSlot(EquipmentSlot.FEET, boots.copy());
        }
    }
    
    /**
     * Find appropriate melee weapon for player.
     */
    private static ItemStack findMeleeWeaponForPlayer(ServerPlayer player) {
        // Check main hand first
        ItemStack mainhandItem = player.getMainHandItem();
        if (isMeleeWeapon(mainhandItem)) {
            return mainhandItem.copy();
        }
        
        // Search inventory
        return findItemInInventory(player, PuppetManager::isMeleeWeapon);
    }
    
    /**
     * Find appropriate bow for player.
     */
    private static ItemStack findBowForPlayer(ServerPlayer player) {
        // Check main hand first
        ItemStack mainhandItem = player.getMainHandItem();
        if (mainhandItem.getItem() instanceof BowItem) {
            return mainhandItem.copy();
        }
        
        // Search inventory
        return findItemInInventory(player, stack -> stack.getItem() instanceof BowItem);
    }
    
    /**
     * Find appropriate crossbow for player.
     */
    private static ItemStack findCrossbowForPlayer(ServerPlayer player) {
        // Check main hand first
        ItemStack mainhandItem = player.getMainHandItem();
        if (mainhandItem.getItem() instanceof CrossbowItem) {
            return mainhandItem.copy();
        }
        
        // Search inventory
        return findItemInInventory(player, stack -> stack.getItem() instanceof CrossbowItem);
    }
    
    /**
     * Check if an item is a valid melee weapon.
     */
    private static boolean isMeleeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }
        
        Item item = itemStack.getItem();
        return item instanceof SwordItem || item instanceof AxeItem;
    }
    
    /**
     * Find an item in player inventory matching a predicate.
     */
    private static ItemStack findItemInInventory(ServerPlayer player, Predicate<ItemStack> predicate) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (predicate.test(stack)) {
                return stack.copy();
            }
        }
        return ItemStack.EMPTY;
    }
    
    /**
     * Find the puppet belonging to the player.
     * 
     * @param player The player
     * @return The puppet or null if not found
     */
    public static IPuppet findPlayerPuppet(ServerPlayer player) {
        // Search for puppet in world near player
        List<Entity> nearbyEntities = player.level().getEntities(
            player,
            player.getBoundingBox().inflate(50.0D),
            entity -> entity instanceof IPuppet
        );

        for (Entity entity : nearbyEntities) {
            if (entity instanceof IPuppet puppet) {
                // Check if this puppet belongs to the player
                if (player.getUUID().equals(puppet.getOwnerUUID())) {
                    return puppet;
                }
            }
        }
        
        return null;
    }
}
