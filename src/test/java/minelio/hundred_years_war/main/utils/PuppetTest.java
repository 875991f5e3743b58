/*
 * Tests the freecam puppet from the server side. It sends freecam toggle packets for a joined
 * player through the packet loop, then checks the puppet, the player and their items. Each case
 * runs as its own Callable handed to StartHost.call, so the body executes through that host rather
 * than inside the test method. Both parts set up the registries and reset the packet loop
 * themselves. Both also clear all freecam states in finally, so a failed assertion does not leave
 * that state behind.
 */
package minelio.hundred_years_war.main.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import example.StartHost;
import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.puppets.MeleePuppetEntity;
import minelio.hundred_years_war.main.network.packets.FreecamTogglePacket;

/** Puppets: a survival player entering freecam leaves an armed puppet carrying them, which goes when freecam ends or is refused. */
class PuppetTest {
    @Test
    void freecamLeavesAPuppetThatGoesWithIt() throws Exception {
        StartHost.call(Part.class);
    }

    @Test
    void offhandItemStaysWhenThePuppetHoldsATotem() throws Exception {
        StartHost.call(OffhandPart.class);
    }

    /** Runs with the accessor mixins applied: leaving freecam refreshes entity tracking through one. */
    public static final class Part implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            ModRegistration.ensure();
            PacketLoop.reset();
            TestWorld world = new TestWorld();
            ServerPlayer knight = world.join("Knight", false);
            knight.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            try {
                PacketLoop.sendToServer(new FreecamTogglePacket(true), knight);
                Entity puppet = (Entity) PuppetManager.findPlayerPuppet(knight);
                assertInstanceOf(MeleePuppetEntity.class, puppet, "a sword makes a melee puppet");
                assertSame(puppet, knight.getVehicle());
                assertTrue(knight.isInvisible());
                assertTrue(((MeleePuppetEntity) puppet).getMainHandItem().is(Items.IRON_SWORD));

                // A 4-point hit on the puppet takes the rider from the player's default 20 health
                // down to 16, which shows the damage reached the rider.
                assertTrue(puppet.hurt(world.level.damageSources().generic(), 4f));
                assertEquals(16f, knight.getHealth(), "a hit on the puppet lands on its rider");

                PacketLoop.sendToServer(new FreecamTogglePacket(false), knight);
                assertTrue(puppet.isRemoved());
                assertNull(knight.getVehicle());
                assertFalse(knight.isInvisible());

                // Enters freecam again to get a fresh puppet, then turns on the whitelist so that
                // the next enter request is refused.
                PacketLoop.sendToServer(new FreecamTogglePacket(true), knight);
                puppet = (Entity) PuppetManager.findPlayerPuppet(knight);
                RtsFreecamServerConfig.setWhitelistEnabled(true);
                PacketLoop.sendToServer(new FreecamTogglePacket(true), knight);
                assertTrue(puppet.isRemoved(), "a refused request takes the puppet away");
                assertNull(PuppetManager.findPlayerPuppet(knight));
            } finally {
                // Switched back off in finally, so a failed assertion does not leave the whitelist
                // on for later code.
                RtsFreecamServerConfig.setWhitelistEnabled(false);
                FreecamStateManager.clearAllStates();
            }
            return null;
        }
    }

    /**
     * Checks that syncing health leaves the player's items in place. The puppet holds a totem in
     * its offhand and the player carries one in the inventory. After the sync, the player's shield
     * stays in the offhand and the puppet's offhand shows the shield as well.
     */
    public static final class OffhandPart implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            ModRegistration.ensure();
            PacketLoop.reset();
            TestWorld world = new TestWorld();
            ServerPlayer knight = world.join("Knight", false);
            knight.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            try {
                PacketLoop.sendToServer(new FreecamTogglePacket(true), knight);
                IPuppet puppet = PuppetManager.findPlayerPuppet(knight);
                ((LivingEntity) puppet).setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
                knight.getInventory().add(new ItemStack(Items.TOTEM_OF_UNDYING));
                knight.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
                PuppetUtils.syncHealthWithPassenger(puppet);
                assertTrue(knight.getOffhandItem().is(Items.SHIELD), "the player's own offhand item stays");
                assertTrue(((LivingEntity) puppet).getOffhandItem().is(Items.SHIELD));
            } finally {
                FreecamStateManager.clearAllStates();
            }
            return null;
        }
    }
}
