/*
 * Turns the building tool's right-clicks and hotkey presses on the client into ray traces,
 * item-state changes and packets, choosing the action by the mode stored on the stack. In save
 * mode a right-click moves through a four-stage state machine (first corner, second corner,
 * entrance, then the save screen), and the hotkey moves it back one stage. Fill mode either picks
 * two area corners or sends a placeholder operation on the block hit, and place mode parses the
 * selected template string into a placement request. Each stage change sends its packet first and
 * then makes the same change on the local stack, so the client and server copies move together.
 */
package minelio.hundred_years_war.client.handler;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import minelio.hundred_years_war.client.gui.BuildingPlaceScreen;
import minelio.hundred_years_war.client.gui.BuildingSaveModeScreen;
import minelio.hundred_years_war.client.gui.PlaceholderFillScreen;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.packets.BuildingToolActionPacket;

/**
 * 建筑工具客户端处理器
 * 处理所有客户端逻辑（UI打开、射线追踪等）
 */
public class BuildingToolClientHandler {

    /**
     * 处理右键点击（客户端逻辑：射线追踪 + UI操作）
     * PLACE模式：放置选中的建筑模板
     * SAVE模式：射线追踪 + 状态机
     * FILL模式：区域或形状填充
     */
    public static void handleRightClick(ItemStack stack) {
        // Stacks holding any other item are ignored, and a mode that matches none of the three
        // branches below does nothing.
        if (!(stack.getItem() instanceof BuildingToolItem)) {
            return;
        }

        BuildingToolItem.Mode mode = BuildingToolItem.getMode(stack);

        if (mode == BuildingToolItem.Mode.SAVE) {
            handleSaveMode(stack);
        } else if (mode == BuildingToolItem.Mode.PLACE) {
            handlePlaceMode(stack);
        } else if (mode == BuildingToolItem.Mode.FILL) {
            handleFillUse(stack);
        }
    }

    /**
     * 切换模式
     */
    public static void switchMode(ItemStack stack) {
        // An empty stack is rejected before its item is checked, so neither the packet nor the
        // local switch happens for it.
        if (stack.isEmpty() || !(stack.getItem() instanceof BuildingToolItem)) {
            return;
        }
        // 通知服务端切换模式
        ClientPacketHandler.sendBuildingToolSwitchMode();
        
        // 客户端也切换
        BuildingToolItem.switchMode(stack);
        // The mode is read after the local switch, so the message shows the mode just entered
        // rather than the one left.
        BuildingToolItem.Mode newMode = BuildingToolItem.getMode(stack);

        Player player = Minecraft.getInstance().player;
        if (player != null) {
            Component message = Component.translatable("message.hundred_years_war.building_tool.mode_switched")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(newMode.getDisplayName().withStyle(newMode.getColor()));
            // Passing true shows the text in the action bar above the hotbar instead of the chat
            // log.
            player.displayClientMessage(message, true);
        }
    }

    /**
     * 处理按键（Undo / 打开UI）
     * PLACE模式：打开建筑选择界面
     */
    public static void handleKeyPress(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BuildingToolItem)) {
            return;
        }

        BuildingToolItem.Mode mode = BuildingToolItem.getMode(stack);
        // The same key does a different job per mode: undo in SAVE, the template picker in PLACE,
        // and the fill settings screen in FILL.
        if (mode == BuildingToolItem.Mode.SAVE) {
            handleSaveUndo(stack);
        } else if (mode == BuildingToolItem.Mode.PLACE) {
            openBuildingSelectionUI(stack);
        } else if (mode == BuildingToolItem.Mode.FILL) {
            openFillUI(stack);
        }
    }

    /**
     * 处理保存模式 - 射线追踪 + 状态机
     */
    private static void handleSaveMode(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        BuildingToolItem.SaveState state = BuildingToolItem.getSaveState(stack);

        // 射线追踪获取目标方块
        HitResult hit = player.pick(5.0, 0.0F, false);
        // Player.pick only traces blocks here (fluids excluded, reach 5), so hitPos stays null for
        // any other hit type. On a MISS the location is the end of the 5-block ray, and flooring
        // picks the block that contains it; for example (10.7, 64.2, -3.4) becomes (10, 64, -4),
        // where a plain int cast would give -3.
        BlockPos hitPos = null;
        if (hit.getType() == HitResult.Type.BLOCK) {
            hitPos = ((BlockHitResult) hit).getBlockPos();
        } else if (hit.getType() == HitResult.Type.MISS) {
            // 未命中时取射线终点所在的方块
            hitPos = new BlockPos((int) Math.floor(hit.getLocation().x), (int) Math.floor(hit.getLocation().y),
                    (int) Math.floor(hit.getLocation().z));
        }
        if (hitPos == null) {
            return;
        }

        // Each right-click stores one point and advances one stage, NONE to FIRST_POS to
        // SECOND_POS to READY_TO_SAVE. handleSaveUndo walks the same stages backwards.
        switch (state) {
            case NONE -> {
                // The server is told before the local stack changes, using the action that matches
                // the stage being filled.
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_FIRST_POS, hitPos);
                BuildingToolItem.setFirstPos(stack, hitPos);
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.FIRST_POS);

                Component message = Component.translatable("message.hundred_years_war.building_tool.set_first_pos", hitPos.toShortString())
                        .withStyle(ChatFormatting.GREEN);
                player.displayClientMessage(message, true);
            }
            case FIRST_POS -> {
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_SECOND_POS, hitPos);
                BuildingToolItem.setSecondPos(stack, hitPos);
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.SECOND_POS);

                Component message = Component.translatable("message.hundred_years_war.building_tool.set_second_pos", hitPos.toShortString())
                        .withStyle(ChatFormatting.RED);
                player.displayClientMessage(message, true);
            }
            case SECOND_POS -> {
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_ENTRANCE_POS, hitPos);
                BuildingToolItem.setEntrancePos(stack, hitPos);
                // After the entrance is set, the selection is complete, and further right-clicks
                // open the save screen instead of moving any point.
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.READY_TO_SAVE);

                Component message = Component.translatable("message.hundred_years_war.building_tool.set_entrance_pos", hitPos.toShortString())
                        .withStyle(ChatFormatting.BLUE);
                player.displayClientMessage(message, true);
            }
            case READY_TO_SAVE -> {
                // READY_TO_SAVE never resets here, so picking new corners requires undoing back
                // through the stages.
                openSaveUI(stack);
            }
        }
    }

    private static void handleFillUse(ItemStack stack) {
        // Every fill mode other than AREA is handled as a shape operation on a single block.
        if (BuildingToolItem.getFillMode(stack) == BuildingToolItem.FillMode.AREA) {
            handleFillAreaUse(stack);
        } else {
            handleFillShapeUse(stack);
        }
    }

    private static void handleFillAreaUse(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        BuildingToolItem.FillState state = BuildingToolItem.getFillState(stack);
        HitResult hit = player.pick(5.0, 0.0F, false);
        BlockPos pos = null;
        if (hit.getType() == HitResult.Type.BLOCK) {
            pos = ((BlockHitResult) hit).getBlockPos();
        } else if (hit.getType() == HitResult.Type.MISS) {
            // 未命中时取射线终点所在的方块
            pos = new BlockPos((int) Math.floor(hit.getLocation().x), (int) Math.floor(hit.getLocation().y),
                    (int) Math.floor(hit.getLocation().z));
        }
        if (pos == null) {
            return;
        }

        switch (state) {
            case NONE -> {
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_FILL_FIRST_POS, pos);
                BuildingToolItem.setFillFirstPos(stack, pos);
                // Clearing the second corner when a new first corner is chosen stops the corner
                // from an earlier selection from pairing with the new one.
                BuildingToolItem.setFillSecondPos(stack, null);
                BuildingToolItem.setFillState(stack, BuildingToolItem.FillState.FIRST_POS);
                player.displayClientMessage(
                        Component.translatable("message.hundred_years_war.building_tool.fill_set_first_pos", pos.toShortString())
                                .withStyle(ChatFormatting.GOLD),
                        true
                );
            }
            case FIRST_POS -> {
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_FILL_SECOND_POS, pos);
                BuildingToolItem.setFillSecondPos(stack, pos);
                BuildingToolItem.setFillState(stack, BuildingToolItem.FillState.SECOND_POS);
                player.displayClientMessage(
                        Component.translatable("message.hundred_years_war.building_tool.fill_set_second_pos", pos.toShortString())
                                .withStyle(ChatFormatting.GOLD),
                        true
                );
            }
            // Once both corners exist, later clicks only move the second corner; the first stays
            // fixed and the state stays SECOND_POS.
            case SECOND_POS -> {
                ClientPacketHandler.sendBuildingToolSetPos(BuildingToolActionPacket.Action.SET_FILL_SECOND_POS, pos);
                BuildingToolItem.setFillSecondPos(stack, pos);
                BuildingToolItem.setFillState(stack, BuildingToolItem.FillState.SECOND_POS);
                player.displayClientMessage(
                        Component.translatable("message.hundred_years_war.building_tool.fill_set_second_pos", pos.toShortString())
                                .withStyle(ChatFormatting.GOLD),
                        true
                );
            }
        }
    }

    private static void handleFillShapeUse(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        // Both flags are read before the trace: the first chooses how the trace runs, and the
        // second chooses the boolean sent to the server.
        boolean placeMode = BuildingToolItem.shouldRecognizeExistingPlaceholders(stack);
        boolean fillMode = BuildingToolItem.isShapeClearMode(stack);

        // Reach is 200 blocks, much farther than the 5 used for corner picking, and the trace's
        // second argument is the negation of placeMode.
        HitResult hit = TraceHelper.blockRayTraceNonAir(200.0, !placeMode);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }

        BlockPos pos = ((BlockHitResult) hit).getBlockPos();
        // The boolean sent is the inverse of isShapeClearMode, so clear mode sends false and the
        // other mode sends true.
        ClientPacketHandler.sendBuildingToolPlaceholderOperation(pos, !fillMode);
    }

    /**
     * 处理保存模式撤销
     */
    private static void handleSaveUndo(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        BuildingToolItem.SaveState state = BuildingToolItem.getSaveState(stack);

        switch (state) {
            case NONE -> {
                // NONE has nothing to remove, so it only shows a message and sends no packet.
                Component message = Component.translatable("message.hundred_years_war.building_tool.nothing_to_undo")
                        .withStyle(ChatFormatting.YELLOW);
                player.displayClientMessage(message, true);
            }
            case FIRST_POS -> {
                ClientPacketHandler.sendBuildingToolUndo(BuildingToolActionPacket.Action.UNDO_FIRST_POS);
                BuildingToolItem.setFirstPos(stack, null);
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.NONE);

                Component message = Component.translatable("message.hundred_years_war.building_tool.undo_first_pos")
                        .withStyle(ChatFormatting.YELLOW);
                player.displayClientMessage(message, true);
            }
            case SECOND_POS -> {
                ClientPacketHandler.sendBuildingToolUndo(BuildingToolActionPacket.Action.UNDO_SECOND_POS);
                BuildingToolItem.setSecondPos(stack, null);
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.FIRST_POS);

                Component message = Component.translatable("message.hundred_years_war.building_tool.undo_second_pos")
                        .withStyle(ChatFormatting.YELLOW);
                player.displayClientMessage(message, true);
            }
            // Undo from READY_TO_SAVE drops only the entrance, keeps both corners, and returns to
            // SECOND_POS so the next right-click sets a new entrance.
            case READY_TO_SAVE -> {
                ClientPacketHandler.sendBuildingToolUndo(BuildingToolActionPacket.Action.UNDO_ENTRANCE_POS);
                BuildingToolItem.setEntrancePos(stack, null);
                BuildingToolItem.setSaveState(stack, BuildingToolItem.SaveState.SECOND_POS);

                Component message = Component.translatable("message.hundred_years_war.building_tool.undo_entrance_pos")
                        .withStyle(ChatFormatting.YELLOW);
                player.displayClientMessage(message, true);
            }
        }
    }

    /**
     * 处理放置模式 - 解析选中的模板数据并发送放置请求
     */
    private static void handlePlaceMode(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        // The selection is one pipe-separated string: name, rotation, build time, then eight
        // boolean flags in the order of the locals below.
        String selectedData = BuildingToolItem.getSelectedTemplate(stack);
        if (selectedData == null || selectedData.isEmpty()) {
            Component message = Component.translatable("message.hundred_years_war.building_tool.no_template_selected")
                    .withStyle(ChatFormatting.RED);
            player.displayClientMessage(message, true);
            return;
        }

        // split takes a regex, so the pipe is escaped. For example "tower|90|200|true" gives
        // rotation 90, build time 200, generateConnectionLayer true, and the remaining flags
        // false.
        String[] parts = selectedData.split("\\|");
        String templateName = parts[0];
        int rotation = 0;
        long buildTime = 0;
        boolean generateConnectionLayer = false;
        boolean enableTerrainCheck = false;
        boolean pauseAllSpawnPoints = false;
        boolean applyAllPlaceholders = false;
        boolean applyTemplateBuildTime = false;
        boolean generateRoads = false;
        boolean enableBuildAnimation = false;
        boolean placementDebug = false;
        // Missing trailing fields keep their defaults. Boolean.parseBoolean never throws and gives
        // true only for "true" in any letter case. A non-numeric rotation or build time throws,
        // which skips every assignment after it; so "tower|x|200|true" keeps rotation 0, build
        // time 0, and all flags false.
        try {
            rotation = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            buildTime = parts.length > 2 ? Long.parseLong(parts[2]) : 0;
            generateConnectionLayer = parts.length > 3 && Boolean.parseBoolean(parts[3]);
            enableTerrainCheck = parts.length > 4 && Boolean.parseBoolean(parts[4]);
            pauseAllSpawnPoints = parts.length > 5 && Boolean.parseBoolean(parts[5]);
            applyAllPlaceholders = parts.length > 6 && Boolean.parseBoolean(parts[6]);
            applyTemplateBuildTime = parts.length > 7 && Boolean.parseBoolean(parts[7]);
            generateRoads = parts.length > 8 && Boolean.parseBoolean(parts[8]);
            enableBuildAnimation = parts.length > 9 && Boolean.parseBoolean(parts[9]);
            placementDebug = parts.length > 10 && Boolean.parseBoolean(parts[10]);
        } catch (NumberFormatException ignored) {}

        HitResult hit = TraceHelper.blockRayTraceSolid(200.0);
        // If the 200-block trace hits no block, no request is sent and no message is shown.
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos targetPos = ((BlockHitResult) hit).getBlockPos();
            ClientPacketHandler.sendBuildingToolPlaceBuilding(
                    targetPos,
                    templateName,
                    rotation,
                    buildTime,
                    generateConnectionLayer,
                    enableTerrainCheck,
                    pauseAllSpawnPoints,
                    applyAllPlaceholders,
                    applyTemplateBuildTime,
                    generateRoads,
                    enableBuildAnimation,
                    placementDebug
              );

            // The message only confirms that the request was sent; whether placement succeeds is
            // decided elsewhere.
            Component message = Component.translatable("message.hundred_years_war.building_tool.placing_template", templateName)
                    .withStyle(ChatFormatting.GREEN);
            player.displayClientMessage(message, true);
        }
    }

    /**
     * 打开建筑选择界面
     * 注意：必须在主线程中打开GUI
     */
    private static void openBuildingSelectionUI(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        // setScreen is queued with execute so that it runs on the client main thread.
        mc.execute(() -> mc.setScreen(new BuildingPlaceScreen(stack)));
    }

    /**
     * 打开保存工具界面
     * 注意：必须在主线程中打开GUI
     */
    private static void openSaveUI(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.setScreen(new BuildingSaveModeScreen(stack)));
    }

    private static void openFillUI(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // Pressing the key while the fill screen is already open does not stack a second copy on
        // top of it.
        if (mc.screen instanceof PlaceholderFillScreen) return;
        mc.execute(() -> mc.setScreen(new PlaceholderFillScreen(stack)));
    }
}
