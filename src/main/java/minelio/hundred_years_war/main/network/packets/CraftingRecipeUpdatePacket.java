/*
 * Sends a crafting workstation's 3x3 recipe template and expected output from client to server and
 * applies them to the block entity at the given position. encode writes the position, nine
 * template stacks and the output in that order, and decode reads them back the same way. A second
 * encode overload wraps this in a new unpooled buffer. handle queues handlePacket on the server
 * thread. That method writes to the workstation only when its chunk is loaded and the sender still
 * passes the container's use check.
 */
package minelio.hundred_years_war.main.network.packets;

import io.netty.buffer.Unpooled;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * 合成工作站配方更新数据包
 * 用于从客户端向服务端同步配方信息
 */
public class CraftingRecipeUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "crafting_recipe_update");
    
    private final BlockPos pos;
    /**
     * Must hold at least nine entries, since indices 0 to 8 are read in encode and in
     * handlePacket.
     */
    private final ItemStack[] recipeTemplate;
    private final ItemStack expectedOutput;
    
    public CraftingRecipeUpdatePacket(BlockPos pos, ItemStack[] recipeTemplate, ItemStack expectedOutput) {
        this.pos = pos;
        this.recipeTemplate = recipeTemplate;
        this.expectedOutput = expectedOutput;
    }
    
    public static void encode(CraftingRecipeUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        
        // 写入3x3配方表
        for (int i = 0; i < 9; i++) {
            // Exactly nine stacks are written whatever the array's length.
            LegacyItemStackBuffer.writeItem(buf, packet.recipeTemplate[i]);
        }
        
        LegacyItemStackBuffer.writeItem(buf, packet.expectedOutput);
    }
    public static FriendlyByteBuf encode(BlockPos pos, ItemStack[] recipeTemplate, ItemStack expectedOutput) {
        // Returns a standalone buffer holding only this packet's payload.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        CraftingRecipeUpdatePacket packet = new CraftingRecipeUpdatePacket(pos, recipeTemplate, expectedOutput);
        encode(packet, buf);
        return buf;
    }
    
    public static CraftingRecipeUpdatePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        
        // 读取3x3配方表
        ItemStack[] recipeTemplate = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            recipeTemplate[i] = LegacyItemStackBuffer.readItem(buf);
        }
        
        ItemStack expectedOutput = LegacyItemStackBuffer.readItem(buf);
        
        return new CraftingRecipeUpdatePacket(pos, recipeTemplate, expectedOutput);
    }
    
    
    public static void handle(CraftingRecipeUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // Marked handled before the queued work runs.
        context.setPacketHandled(true );
    }
    
    /**
     * 处理合成工作站配方更新数据包
     */
    public static void handlePacket(ServerPlayer player, CraftingRecipeUpdatePacket packet) {
        if (player.level() == null) return;
        // Checking isLoaded first keeps a client-supplied position from reaching getBlockEntity
        // while its chunk is not loaded.
        if (!player.level().isLoaded(packet.pos)) return;
        BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
        // Requires a workstation at that spot that the player can still use under the vanilla
        // container check, which includes distance to the block.
        if (blockEntity instanceof CraftingWorkstationBlockEntity workstation
                && Container.stillValidBlockEntity(workstation, player)) {
            for (int i = 0; i < 9; i++) {
                workstation.setRecipeTemplateSlot(i, packet.recipeTemplate[i]);
            }
            workstation.setExpectedOutput(packet.expectedOutput);
            // Marks the block entity changed so the new template and output are saved.
            workstation.setChanged();
        }
    }
}
