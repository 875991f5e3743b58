/*
 * Implements a single-stack order item that links to one transport workstation and records
 * delivery routes from it. Binding and route edits run on the server in handleKeyAction, which
 * ray-picks the block the player is looking at. The first workstation hit becomes the bound
 * origin, and later containers, warehouse controllers or other workstations are added as DEPOSIT
 * routes. Route data is kept both in the workstation and as a TransportData copy under the stack's
 * tag; each accepted edit writes both and then pushes the stack to the client. use() opens the
 * order screen only while the bound workstation still exists, and the tooltip reads the same tag
 * keys.
 */
package minelio.hundred_years_war.main.item;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class TransportOrderItem extends Item {
    public TransportOrderItem(Item.Properties properties) {
        // The stack size is forced to one whatever properties are passed, so each order carries
        // exactly one binding and one route set in its tag.
        super(properties.stacksTo(1));
    }

    /**
     * 服务器端校验绑定的工作站，有效时发包打开运输指令界面；工作站失效时清除绑定数据。
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // All checks run on the server only; on the client the method skips this block and reports
        // success without touching the stack.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            BlockPos boundPos = getBoundWorkstation(stack);
            if (boundPos == null) {
                player.displayClientMessage(Component.translatable("item.hundred_years_war.transport_order.not_bound"), true);
                return InteractionResultHolder.fail(stack);
            }
            BlockEntity be = level.getBlockEntity(boundPos);
            // A bound position whose block entity is gone or is no longer a workstation counts as
            // stale. Both the binding and the cached routes are stripped, so the next key action
            // can bind afresh.
            if (!(be instanceof TransportWorkstationBlockEntity)) {
                CompoundTag tag = ItemStackNbtCompat.getTag(stack);
                if (tag != null) {
                    tag.remove("BoundPos");
                    tag.remove("TransportData");
                    ItemStackNbtCompat.setTag(stack, tag);
                }
                // The stack was edited in place on the server, so it is pushed now; otherwise the
                // client tooltip and renderer would keep showing the old binding.
                syncStackToClient(serverPlayer);
                player.displayClientMessage(Component.translatable("item.hundred_years_war.transport_order.workstation_not_found"), true);
                return InteractionResultHolder.fail(stack);
            }
            // This is reached only with a live bound workstation, and the stack is sent along so
            // the screen opens with the routes cached in its tag.
            ServerPacketHandler.sendOpenTransportOrderSync(serverPlayer, hand, stack);
        }
        return InteractionResultHolder.success(stack);
    }

    // ====== Server 端处理函数 ======
    public static void handleKeyAction(ServerPlayer player, ItemStack stack) {
        // Called with the held order stack. The outcome depends on the looked-at block: a
        // workstation binds the order or adds a route, a Container or WarehouseControlBlockEntity
        // adds a route, and anything else is rejected with a message.
        Level level = player.level();
        HywLogger.transportOrderInfo(HywLogger.LOGGER,
                "TransportOrderDebug | side=server | phase=handle_start | player={} | bound={} | routes={} | tag={}",
                player.getGameProfile().getName(),
                getBoundWorkstation(stack),
                getTransportData(stack).getRoutes().size(),
                describeTransportTag(stack));
        // Ray-picks up to 5 blocks from the eye with partial tick 0 and fluids not included, so
        // water or lava between the player and a block does not stop the pick.
        HitResult hitResult = player.pick(5.0D, 0.0F, false);
        // A miss ends the action with only a log entry and no message to the player.
        if (hitResult.getType() != HitResult.Type.BLOCK) {
            HywLogger.transportOrderInfo(HywLogger.LOGGER,
                    "TransportOrderDebug | side=server | phase=no_block_hit | player={} | hitType={}",
                    player.getGameProfile().getName(),
                    hitResult.getType());
            return;
        }
        BlockHitResult blockHit = (BlockHitResult) hitResult;
        BlockPos targetPos = blockHit.getBlockPos();
        Direction side = blockHit.getDirection();
        BlockEntity targetBE = level.getBlockEntity(targetPos);
        HywLogger.transportOrderInfo(HywLogger.LOGGER,
                "TransportOrderDebug | side=server | phase=hit_block | player={} | target={} | side={} | blockEntity={} | bound={} | routes={}",
                player.getGameProfile().getName(),
                targetPos,
                side,
                targetBE == null ? "null" : targetBE.getClass().getName(),
                getBoundWorkstation(stack),
                getTransportData(stack).getRoutes().size());

        if (targetBE instanceof TransportWorkstationBlockEntity workstation) {
            BlockPos boundPos = getBoundWorkstation(stack);
            // An unbound order takes the first workstation it hits as its origin and copies that
            // workstation's current routes. For example, binding to a workstation with 2 routes
            // makes the tooltip show 2 at once.
            if (boundPos == null) {
                bindToWorkstation(stack, targetPos);
                TransportData data = workstation.getTransportData();
                setTransportData(stack, data);
                syncStackToClient(player);
                HywLogger.transportOrderInfo(HywLogger.LOGGER,
                        "TransportOrderDebug | side=server | phase=bound_workstation | player={} | target={} | routes={} | tag={}",
                        player.getGameProfile().getName(),
                        targetPos,
                        data.getRoutes().size(),
                        describeTransportTag(stack));
                player.displayClientMessage(Component.translatable(
                        "item.hundred_years_war.transport_order.bound",
                        targetPos.getX(), targetPos.getY(), targetPos.getZ()), true);
            } else {
                // The bound workstation cannot be its own route target.
                if (boundPos.equals(targetPos)) {
                    HywLogger.transportOrderInfo(HywLogger.LOGGER,
                            "TransportOrderDebug | side=server | phase=target_self_rejected | player={} | target={}",
                            player.getGameProfile().getName(),
                            targetPos);
                    player.displayClientMessage(Component.translatable(
                            "item.hundred_years_war.transport_order.cannot_target_self"), true);
                    return;
                }
                // The binding is re-checked against the world because the stored position can
                // outlive the block; unlike use(), this path leaves the stale binding on the
                // stack.
                BlockEntity boundBE = level.getBlockEntity(boundPos);
                if (!(boundBE instanceof TransportWorkstationBlockEntity boundWorkstation)) {
                    HywLogger.transportOrderInfo(HywLogger.LOGGER,
                            "TransportOrderDebug | side=server | phase=invalid_bound | player={} | bound={} | boundEntity={}",
                            player.getGameProfile().getName(),
                            boundPos,
                            boundBE == null ? "null" : boundBE.getClass().getName());
                    player.displayClientMessage(Component.translatable(
                            "item.hundred_years_war.transport_order.invalid_bound"), true);
                    return;
                }
                // Routes are appended to the workstation's own data object. TransportData.addRoute
                // decides whether a route is accepted, and a false result is shown to the player
                // as the distance_too_far message.
                TransportData data = boundWorkstation.getTransportData();
                if (data.addRoute(boundPos, targetPos, null, TransportData.TransportMode.DEPOSIT)) {
                    setTransportData(stack, data);
                    // Writing to both the stack and the workstation keeps the two copies matched:
                    // the stack is serialized first, then the workstation receives the same
                    // object.
                    boundWorkstation.setTransportData(data);
                    syncStackToClient(player);
                    HywLogger.transportOrderInfo(HywLogger.LOGGER,
                            "TransportOrderDebug | side=server | phase=target_added_workstation | player={} | bound={} | target={} | routes={} | tag={}",
                            player.getGameProfile().getName(),
                            boundPos,
                            targetPos,
                            data.getRoutes().size(),
                            describeTransportTag(stack));
                    player.displayClientMessage(Component.translatable(
                            "item.hundred_years_war.transport_order.target_added",
                            targetPos.getX(), targetPos.getY(), targetPos.getZ()), true);
                } else {
                    HywLogger.transportOrderInfo(HywLogger.LOGGER,
                            "TransportOrderDebug | side=server | phase=target_add_rejected_distance | player={} | bound={} | target={}",
                            player.getGameProfile().getName(),
                            boundPos,
                            targetPos);
                    player.displayClientMessage(Component.translatable(
                            "item.hundred_years_war.transport_order.distance_too_far"), true);
                }
            }
        } else if (targetBE instanceof Container || targetBE instanceof WarehouseControlBlockEntity) {
            // Storage targets need an existing binding, since every route is added with the bound
            // workstation as its start.
            BlockPos boundPos = getBoundWorkstation(stack);
            if (boundPos == null) {
                HywLogger.transportOrderInfo(HywLogger.LOGGER,
                        "TransportOrderDebug | side=server | phase=container_target_without_bound | player={} | target={}",
                        player.getGameProfile().getName(),
                        targetPos);
                player.displayClientMessage(Component.translatable(
                        "item.hundred_years_war.transport_order.not_bound"), true);
                return;
            }
            BlockEntity boundBE = level.getBlockEntity(boundPos);
            if (!(boundBE instanceof TransportWorkstationBlockEntity boundWorkstation)) {
                HywLogger.transportOrderInfo(HywLogger.LOGGER,
                        "TransportOrderDebug | side=server | phase=invalid_bound | player={} | bound={} | boundEntity={}",
                        player.getGameProfile().getName(),
                        boundPos,
                        boundBE == null ? "null" : boundBE.getClass().getName());
                player.displayClientMessage(Component.translatable(
                        "item.hundred_years_war.transport_order.invalid_bound"), true);
                return;
            }
            TransportData data = boundWorkstation.getTransportData();
            // Same route insertion as the workstation branch, with the hit storage block as the
            // DEPOSIT target and null as the third argument.
            if (data.addRoute(boundPos, targetPos, null, TransportData.TransportMode.DEPOSIT)) {
                setTransportData(stack, data);
                boundWorkstation.setTransportData(data);
                syncStackToClient(player);
                HywLogger.transportOrderInfo(HywLogger.LOGGER,
                        "TransportOrderDebug | side=server | phase=target_added_container | player={} | bound={} | target={} | routes={} | tag={}",
                        player.getGameProfile().getName(),
                        boundPos,
                        targetPos,
                        data.getRoutes().size(),
                        describeTransportTag(stack));
                player.displayClientMessage(Component.translatable(
                        "item.hundred_years_war.transport_order.target_added",
                        targetPos.getX(), targetPos.getY(), targetPos.getZ()), true);
            } else {
                HywLogger.transportOrderInfo(HywLogger.LOGGER,
                        "TransportOrderDebug | side=server | phase=target_add_rejected_distance | player={} | bound={} | target={}",
                        player.getGameProfile().getName(),
                        boundPos,
                        targetPos);
                player.displayClientMessage(Component.translatable(
                        "item.hundred_years_war.transport_order.distance_too_far"), true);
            }
        } else {
            // Any other block is rejected, including one that has no block entity.
            HywLogger.transportOrderInfo(HywLogger.LOGGER,
                    "TransportOrderDebug | side=server | phase=invalid_target | player={} | target={} | blockEntity={}",
                    player.getGameProfile().getName(),
                    targetPos,
                    targetBE == null ? "null" : targetBE.getClass().getName());
            player.displayClientMessage(Component.translatable(
                    "item.hundred_years_war.transport_order.invalid_target"), true);
        }
    }

    // ====== 数据存取辅助 ======
    public static void bindToWorkstation(ItemStack stack, BlockPos pos) {
        // Any existing keys such as TransportData are kept; only BoundPos is replaced.
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(stack);
        // The position is packed into one long with BlockPos.asLong, and getBoundWorkstation
        // unpacks it with BlockPos.of, so the round trip gives back the same coordinates.
        tag.putLong("BoundPos", pos.asLong());
        ItemStackNbtCompat.setTag(stack, tag);
        HywLogger.transportOrderInfo(HywLogger.LOGGER,
                "TransportOrderDebug | side=common | phase=bind_tag_written | pos={} | tag={}",
                pos,
                describeTransportTag(stack));
    }

    /**
     * Returns null when the stack has no tag or no BoundPos key, and every caller here treats null
     * as unbound.
     */
    public static BlockPos getBoundWorkstation(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag != null && tag.contains("BoundPos")) {
            return BlockPos.of(tag.getLong("BoundPos"));
        }
        return null;
    }

    /**
     * Each call deserializes a fresh TransportData from the tag, so changes to the returned object
     * reach the stack only through setTransportData.
     */
    public static TransportData getTransportData(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag != null && tag.contains("TransportData")) {
            TransportData data = new TransportData();
            data.deserializeNBT(
                    tag.getCompound("TransportData"),
                    LegacyItemStackBuffer.registryAccess()
            );
            return data;
        }
        // A missing tag or key yields an empty TransportData rather than null, so callers can read
        // getRoutes() without checks.
        return new TransportData();
    }

    public static void setTransportData(ItemStack stack, TransportData data) {
        // Serializes the whole route set and replaces any earlier TransportData entry. The same
        // registry access from LegacyItemStackBuffer is passed when reading and writing, so both
        // sides match.
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(stack);
        tag.put("TransportData", data.serializeNBT(LegacyItemStackBuffer.registryAccess()));
        ItemStackNbtCompat.setTag(stack, tag);
        HywLogger.transportOrderInfo(HywLogger.LOGGER,
                "TransportOrderDebug | side=common | phase=transport_data_written | routes={} | tag={}",
                data.getRoutes().size(),
                describeTransportTag(stack));
    }

    /**
     * Called after each server-side change to an order stack's tag, because the stack is edited in
     * place and would otherwise not reach the client promptly.
     */
    public static void syncStackToClient(ServerPlayer player) {
        // 服务器侧先确保容器内容变更被标记并广播
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        player.inventoryMenu.broadcastChanges();

        // 直接向客户端发包强制该槽位同步（兜底策略）
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // Every order stack in the inventory is resent, not only the held one, so a player
            // carrying two orders gets two slot packets.
            if (stack.getItem() instanceof TransportOrderItem) {
                // Window id -2 makes the client place the stack straight into its inventory at
                // this inventory index, and a copy of the stack is what gets sent.
                player.connection.send((Packet) new ClientboundContainerSetSlotPacket(
                        -2, 0, slot, stack.copy()
                ));
                HywLogger.transportOrderInfo(HywLogger.LOGGER,
                        "TransportOrderDebug | side=server | phase=direct_slot_sync | player={} | inventorySlot={} | tag={}",
                        player.getGameProfile().getName(),
                        slot,
                        describeTransportTag(stack));
            }
        }

        HywLogger.transportOrderInfo(HywLogger.LOGGER,
                "TransportOrderDebug | side=server | phase=stack_sync_requested | player={} | containerMenu={} | inventoryMenu={}",
                player.getGameProfile().getName(),
                player.containerMenu == null ? "null" : player.containerMenu.getClass().getName(),
                player.inventoryMenu == null ? "null" : player.inventoryMenu.getClass().getName());
    }

    /**
     * Builds a one-line summary of the order's tag for the debug log by reading raw keys, without
     * deserializing TransportData.
     */
    public static String describeTransportTag(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag == null) {
            return "tag=null";
        }
        boolean hasBound = tag.contains("BoundPos");
        boolean hasData = tag.contains("TransportData");
        // A value of -1 marks that no TransportData key exists, which keeps it distinct from 0
        // routes. The 10 is the NBT compound type id, so getList yields an empty list if Routes
        // holds another element type.
        int routeCount = -1;
        if (hasData) {
            routeCount = tag.getCompound("TransportData").getList("Routes", 10).size();
        }
        return "tagKeys=" + tag.getAllKeys()
                + ",hasBound=" + hasBound
                + ",hasData=" + hasData
                + ",routeCount=" + routeCount;
    }

    /**
     * Collects the target position of each cached route in stored order. The bound workstation
     * itself is not included, and an untagged stack gives an empty list.
     */
    public static List<BlockPos> getPositionsForRender(ItemStack stack) {
        List<BlockPos> positions = new ArrayList<>();
        TransportData data = getTransportData(stack);
        for (TransportData.TransportRoute route : data.getRoutes()) {
            positions.add(route.getTargetPos());
        }
        return positions;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The usage hint always comes first, then the binding line, then a route count only when
        // at least one route exists.
        addWrappedTooltip(tooltip, Component.translatable("item.hundred_years_war.transport_order.usage"));

        BlockPos boundPos = getBoundWorkstation(stack);
        if (boundPos != null) {
            addWrappedTooltip(tooltip, Component.translatable(
                    "item.hundred_years_war.transport_order.bound",
                    boundPos.getX(), boundPos.getY(), boundPos.getZ()));
        } else {
            addWrappedTooltip(tooltip, Component.translatable("item.hundred_years_war.transport_order.not_bound"));
        }

        TransportData data = getTransportData(stack);
        if (!data.isEmpty()) {
            addWrappedTooltip(tooltip, Component.translatable(
                    "item.hundred_years_war.transport_order.routes",
                    data.getRoutes().size()));
        }
    }

    // ✅ 兼容性方法，通过反射调用客户端类
    private static void addWrappedTooltip(List<Component> tooltip, Component component) {
        // Looks up the client helper by name on each call, so this class never links to it
        // directly. Any exception, such as the class being absent on a server, falls back to
        // adding the component unchanged.
        try {
            Class<?> helperClass = Class.forName("minelio.hundred_years_war.client.utils.TooltipHelper");
            Method method = helperClass.getMethod("addToTooltip", List.class, Component.class);
            method.invoke(null, tooltip, component);
        } catch (Exception e) {
            // 如果找不到（服务器端），直接添加原始 Component
            tooltip.add(component);
        }
    }
}
