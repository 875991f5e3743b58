/*
 * Sends loot table tool action packets for one chest and reads the state packet the server sends
 * back. Before each test the packet log is cleared, and two empty loot tables are registered, one
 * with the chest parameter set and one with the entity set. A chest block entity is placed at (3,
 * 64, 3), and an operator is given the tool. Bind and unbind are checked through the reply's
 * message key and fields and through the chest's own loot table.
 */
package minelio.hundred_years_war.main.loot;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.network.packets.LootTableToolActionPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolStatePacket;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/** Loot table tool: binding a chest loot table to a container through the tool's action packet. */
class LootTableToolTest {
    /**
     * TREASURE is registered with the chest context and KILL with the entity context, which makes
     * one compatible with a chest and the other not.
     */
    private static final ResourceLocation TREASURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "chests/treasure");
    private static final ResourceLocation KILL = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "entities/kill");

    private final TestWorld world = new TestWorld();
    private final BlockPos chestPos = new BlockPos(3, 64, 3);
    /**
     * Both are set again in setUp before each test.
     */
    private ServerPlayer player;
    private ChestBlockEntity chest;

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @BeforeEach
    void setUp() {
        PacketLoop.reset();
        // The tables are put into this world's server before each test.
        world.server.reloadableRegistries().putLootTable(ResourceKey.create(Registries.LOOT_TABLE, TREASURE),
                new LootTable(LootContextParamSets.CHEST, List.of()));
        world.server.reloadableRegistries().putLootTable(ResourceKey.create(Registries.LOOT_TABLE, KILL),
                new LootTable(LootContextParamSets.ENTITY, List.of()));
        // The block at the position is stone, not a chest; the container comes only from the
        // ChestBlockEntity set just below.
        world.level.setBlock(chestPos, Blocks.STONE.defaultBlockState(), 3);
        chest = new ChestBlockEntity(chestPos, Blocks.STONE.defaultBlockState());
        world.level.setBlockEntity(chest);
        player = world.join("Looter", true);
        // The tool in the main hand; the last test empties the hand to get a refusal.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HywItemRegistry.LOOT_TABLE_TOOL.get()));
    }

    /**
     * Sends one action and returns the newest decoded state packet, or null when none was sent,
     * which the tool-less case relies on.
     */
    private LootTableToolStatePacket act(LootTableToolActionPacket.Action action, ResourceLocation table) {
        PacketLoop.sendToServer(new LootTableToolActionPacket(action, chestPos, table), player);
        return PacketLoop.lastSent(LootTableToolStatePacket.class, LootTableToolStatePacket::decode);
    }

    @Test
    void bindThenUnbindAChestTable() {
        // An item in slot 0 before binding shows that binding clears the old contents.
        chest.setItem(0, new ItemStack(HywItemRegistry.LOOT_TABLE_TOOL.get()));
        LootTableToolStatePacket bound = act(LootTableToolActionPacket.Action.BIND, TREASURE);
        assertEquals("message.hundred_years_war.loot_table_tool.bound", bound.getMessageKey());
        assertTrue(bound.isSupportedContainer());
        assertEquals(TREASURE, bound.getCurrentLootTableId());
        assertTrue(bound.isCurrentLootTableChestCompatible());
        // KILL is registered too, but it is not a chest table and so is not offered.
        assertEquals(List.of(TREASURE), bound.getAvailableLootTables(), "only chest tables are offered");
        assertTrue(chest.isEmpty(), "old contents are cleared");

        // Unbinding takes no table id, so null is passed.
        LootTableToolStatePacket unbound = act(LootTableToolActionPacket.Action.UNBIND, null);
        assertEquals("message.hundred_years_war.loot_table_tool.unbound", unbound.getMessageKey());
        assertNull(unbound.getCurrentLootTableId());
    }

    @Test
    void wrongTablesAndToolessPlayersAreRefused() {
        // An entity-kind table is refused as incompatible and a null id as missing; neither leaves
        // a table on the chest.
        assertEquals("message.hundred_years_war.loot_table_tool.incompatible_loot_table",
                act(LootTableToolActionPacket.Action.BIND, KILL).getMessageKey());
        assertEquals("message.hundred_years_war.loot_table_tool.missing_loot_table",
                act(LootTableToolActionPacket.Action.BIND, null).getMessageKey());
        assertNull(chest.getLootTable());

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Clearing SENT keeps lastSent from returning an earlier reply, so a null result means the
        // server sent nothing for this packet.
        PacketLoop.SENT.clear();
        assertNull(act(LootTableToolActionPacket.Action.BIND, TREASURE), "no reply without the tool");
        assertNull(chest.getLootTable());
    }
}
