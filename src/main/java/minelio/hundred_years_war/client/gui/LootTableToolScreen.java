/*
 * Client screen that shows a block's current loot table binding and lets the player choose a new
 * table, or no table, from a searchable list before sending one bind or unbind action. init builds
 * the widgets and takes its starting state from a packet already held by this screen or from
 * ClientPacketHandler's cached packet; onStateUpdated later maps a server packet into the feedback
 * text, the pending selection and the filtered list. statePacket, pendingLootTableId and loading
 * are shared by updateButtonState, render and the nested list, which calls back into the screen
 * when an entry is clicked. updateButtonState dereferences the button fields, so it relies on init
 * having already run.
 */
package minelio.hundred_years_war.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.LootTableToolActionPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolStatePacket;

/**
 * 客户端：战利品表绑定 GUI。
 * <p>
 * 展示目标方块当前绑定信息，并提供可搜索的 LootTable 列表。
 * 最终确认后通过网络包将绑定动作发送回服务端。
 */
public class LootTableToolScreen extends Screen {
    /**
     * init and render both centre the panel with (this.width - WINDOW_WIDTH) / 2, so a 640-wide
     * screen gives left = 150 and the panel spans x 150 to 490.
     */
    private static final int WINDOW_WIDTH = 340;
    /**
     * 窗口总高度。
     */
    private static final int WINDOW_HEIGHT = 268;
    /**
     * LootTable 列表区域左边界。
     */
    private static final int LIST_X = 10;
    /**
     * LootTable 列表区域顶部。
     */
    private static final int LIST_Y = 82;
    /**
     * LootTable 列表区域宽度。
     */
    private static final int LIST_WIDTH = 320;
    /**
     * LootTable 列表区域高度。
     */
    private static final int LIST_HEIGHT = 112;
    /**
     * 列表中“详情”按钮宽度。
     */
    private static final int DETAIL_BUTTON_WIDTH = 42;

    /**
     * 工具目标方块坐标。
     */
    private final BlockPos targetPos;

    /**
     * LootTable 搜索输入框。
     */
    private EditBox searchBox;
    /**
     * LootTable 列表控件。
     */
    private LootTableListWidget lootTableList;
    /**
     * 确认绑定/解绑按钮。
     */
    private Button bindButton;
    /**
     * 仅在界面内选择“未绑定”的按钮。
     */
    private Button unbindButton;
    /**
     * 刷新目标状态按钮。
     */
    private Button refreshButton;
    /**
     * 关闭按钮。
     */
    private Button closeButton;

    /**
     * 最近一次服务端同步的状态。
     */
    private LootTableToolStatePacket statePacket;
    /**
     * 当前搜索过滤后的 LootTable 列表。
     */
    private final List<ResourceLocation> filteredLootTables = new ArrayList<>();
    /**
     * 用户当前选择的目标绑定值；
     * null 表示“保持未绑定”。
     */
    @Nullable
    private ResourceLocation pendingLootTableId;
    /**
     * 当前搜索关键字。
     */
    private String searchQuery = "";
    /**
     * 底部反馈文案，由服务端加载结果与本地操作共同驱动。
     */
    private Component feedbackMessage = Component.translatable("gui.hundred_years_war.loot_table_tool.loading");
    /**
     * 反馈文案颜色（成功/失败/提示）。
     */
    private int feedbackColor = 0xAAAAAA;
    /**
     * 是否正在等待状态包返回。
     */
    private boolean loading = true;

    /**
     * No state packet is held yet, so loading starts true and the feedback line shows the loading
     * text until onStateUpdated runs.
     */
    public LootTableToolScreen(BlockPos targetPos) {
        super(Component.translatable("gui.hundred_years_war.loot_table_tool.title"));
        this.targetPos = targetPos;
    }

    /**
     * 返回该界面绑定的目标方块。
     */
    public BlockPos getTargetPos() {
        return targetPos;
    }

    @Override
    protected void init() {
        // Minecraft calls init again when the window is resized, and the fields survive that,
        // which is why searchQuery and statePacket are reused below instead of being reset.
        super.init();

        // Same centring as render; the two must stay in step or the widgets and the drawn panel
        // drift apart.
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;

        // 1) 搜索输入框与 LootTable 列表。
        this.searchBox = new EditBox(
            this.font,
            left + LIST_X,
            top + 58,
            LIST_WIDTH,
            18,
            Component.translatable("gui.hundred_years_war.common.search")
        );
        this.searchBox.setHint(Component.translatable("gui.hundred_years_war.loot_table_tool.search_hint"));
        // The responder is set before setValue, so restoring the query fires onSearchChanged while
        // lootTableList is still null; refreshFilteredLootTables guards against that.
        this.searchBox.setResponder(this::onSearchChanged);
        this.searchBox.setValue(searchQuery);
        this.addRenderableWidget(this.searchBox);

        // The list is added with addWidget rather than addRenderableWidget, so it receives input
        // but is drawn by render inside a scissor box.
        this.lootTableList = new LootTableListWidget(Minecraft.getInstance(), LIST_WIDTH, LIST_HEIGHT, left + LIST_X, top + LIST_Y);
        this.addWidget(this.lootTableList);

        // 2) 操作按钮：确认、解绑、刷新、关闭。
        this.bindButton = Button.builder(
            Component.translatable("gui.hundred_years_war.common.confirm"),
            button -> confirmChanges()
        ).pos(left + LIST_X, top + WINDOW_HEIGHT - 28).size(70, 20).build();
        // All four buttons sit on the bottom row at top + WINDOW_HEIGHT - 28, which is top + 240
        // for the 268-high window.
        this.addRenderableWidget(this.bindButton);

        this.unbindButton = Button.builder(
            Component.translatable("gui.hundred_years_war.loot_table_tool.unbind"),
            button -> selectUnbound()
        ).pos(left + LIST_X + 76, top + WINDOW_HEIGHT - 28).size(70, 20).build();
        this.addRenderableWidget(this.unbindButton);

        this.refreshButton = Button.builder(
            Component.translatable("gui.hundred_years_war.common.refresh"),
            button -> refreshState()
        ).pos(left + WINDOW_WIDTH - 126, top + WINDOW_HEIGHT - 28).size(56, 20).build();
        this.addRenderableWidget(this.refreshButton);

        this.closeButton = Button.builder(
            Component.translatable("gui.hundred_years_war.common.cancel"),
            button -> onClose()
        ).pos(left + WINDOW_WIDTH - 64, top + WINDOW_HEIGHT - 28).size(54, 20).build();
        this.addRenderableWidget(this.closeButton);

        // 3) 初始状态来源优先级：
        //    - 当前实例已有匹配的 statePacket；
        //    - ClientPacketHandler 缓存的最新匹配包；
        //    - 否则等待服务端后续回包。
        LootTableToolStatePacket latestState = ClientPacketHandler.getLatestLootTableToolState();
        // A resize keeps this.statePacket, so the list and buttons are rebuilt from it without
        // resetting the feedback text or the player's pending choice.
        if (this.statePacket != null && this.statePacket.getTargetPos().equals(this.targetPos)) {
            this.loading = false;
            this.refreshFilteredLootTables();
            this.updateButtonState();
        } else if (latestState != null && latestState.getTargetPos().equals(this.targetPos)) {
            // A cached packet is only used when its position matches this block, so a stale packet
            // for another block is ignored.
            this.onStateUpdated(latestState);
        } else {
            // With no state and loading still true, bind, unbind and refresh all end up inactive;
            // only close stays usable until a packet arrives.
            this.updateButtonState();
        }
    }

    /**
     * 服务端刷新状态后的回调。
     * 统一将同步结果映射到界面内部状态字段。
     */
    public void onStateUpdated(LootTableToolStatePacket packet) {
        this.statePacket = packet;
        this.loading = false;

        // 服务端 messageKey 决定反馈语义：
        // - 空：按是否支持该容器显示 ready 或不支持提示；
        // - 以 .bound/.unbound 结尾：成功；
        // - 其他：失败。
        if (packet.getMessageKey() != null && !packet.getMessageKey().isEmpty()) {
            // For example a key ending in ".bound" turns the text green (0x55FF55), while any
            // other non-empty key, such as an error key, turns it red (0xFF7777).
            boolean success = packet.getMessageKey().endsWith(".bound") || packet.getMessageKey().endsWith(".unbound");
            this.feedbackMessage = Component.translatable(packet.getMessageKey());
            this.feedbackColor = success ? 0x55FF55 : 0xFF7777;
        } else if (packet.isSupportedContainer()) {
            this.feedbackMessage = Component.translatable("gui.hundred_years_war.loot_table_tool.ready");
            this.feedbackColor = 0xAAAAAA;
        } else {
            this.feedbackMessage = Component.translatable("message.hundred_years_war.loot_table_tool.not_supported_container");
            this.feedbackColor = 0xFF7777;
        }

        // 预选值以服务端当前绑定为准。
        this.pendingLootTableId = packet.getCurrentLootTableId();
        this.refreshFilteredLootTables();
        this.updateButtonState();
    }

    private void onSearchChanged(String value) {
        // The query is stored so a later init can put it back into the new search box.
        this.searchQuery = value;
        this.refreshFilteredLootTables();
    }

    /**
     * 依据搜索词过滤本地 LootTable 列表。
     */
    private void refreshFilteredLootTables() {
        // The filtered list is rebuilt from scratch on each call, so its order always follows the
        // packet's available list.
        filteredLootTables.clear();

        List<ResourceLocation> source = statePacket == null ? List.of() : statePacket.getAvailableLootTables();
        // The query is read from the box, trimmed and lower-cased; " Chests/" becomes "chests/"
        // and matches "minecraft:chests/simple_dungeon", because the test below is a substring
        // match on the full namespaced id.
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);

        for (ResourceLocation id : source) {
            String fullId = id.toString().toLowerCase(Locale.ROOT);
            // An empty query keeps every entry; without a packet the source is empty and the list
            // stays empty.
            if (!query.isEmpty() && !fullId.contains(query)) {
                continue;
            }
            filteredLootTables.add(id);
        }

        if (lootTableList != null) {
            lootTableList.updateEntries(filteredLootTables);
            // The pending choice is reselected after the rebuild; if the filter hides it the list
            // shows no selection, but pendingLootTableId itself is left unchanged.
            lootTableList.selectLootTable(pendingLootTableId);
        }
    }

    /**
     * 发送最终绑定动作并关闭界面。
     * <p>
     * 若选择值与服务端已生效值一致，则本地直接关闭，无需发包。
     */
    private void confirmChanges() {
        // Without a state or for an unsupported block nothing is sent; the screen just closes.
        if (statePacket == null || !statePacket.isSupportedContainer()) {
            onClose();
            return;
        }

        ResourceLocation currentLootTable = statePacket.getCurrentLootTableId();
        // Objects.equals also treats two nulls as equal, so staying unbound on an unbound block
        // closes without a packet.
        if (Objects.equals(pendingLootTableId, currentLootTable)) {
            onClose();
            return;
        }

        if (pendingLootTableId == null) {
            // A null pending value means the player chose unbound, so UNBIND is sent with no table
            // id.
            ClientPacketHandler.sendLootTableToolAction(LootTableToolActionPacket.Action.UNBIND, targetPos, null);
        } else {
            ClientPacketHandler.sendLootTableToolAction(LootTableToolActionPacket.Action.BIND, targetPos, pendingLootTableId);
        }

        onClose();
    }

    private void selectUnbound() {
        // Only changes the local choice; nothing reaches the server until confirm.
        setPendingLootTable(null);
    }

    private void refreshState() {
        // Setting loading first disables refresh, bind and unbind through updateButtonState, so
        // repeated clicks cannot send several inspect requests before a reply.
        this.loading = true;
        this.feedbackMessage = Component.translatable("gui.hundred_years_war.loot_table_tool.loading");
        this.feedbackColor = 0xAAAAAA;
        this.updateButtonState();
        ClientPacketHandler.sendLootTableToolInspectRequest(targetPos);
    }

    private void openDetail(ResourceLocation lootTableId) {
        // This screen is passed to the detail screen as its parent, and its fields are kept while
        // the detail screen is open.
        Minecraft.getInstance().setScreen(new LootTableDetailScreen(this, targetPos, lootTableId));
    }

    private void updateButtonState() {
        // Bind and unbind both need a supported container and a finished load.
        boolean supported = statePacket != null && statePacket.isSupportedContainer() && !loading;
        // Confirm is only active when the pending value differs from the server's current binding,
        // matching the early close in confirmChanges.
        bindButton.active = supported && hasPendingChanges();
        // Unbind is pointless when nothing is pending, so it is disabled once the choice is
        // already null.
        unbindButton.active = supported && pendingLootTableId != null;
        refreshButton.active = !loading;
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;

        // 绘制外层面板（边框 + 背景）。
        graphics.fill(left, top, left + WINDOW_WIDTH, top + WINDOW_HEIGHT, 0xE0101010);
        graphics.fill(left + 1, top + 1, left + WINDOW_WIDTH - 1, top + WINDOW_HEIGHT - 1, 0xF0222222);

        graphics.drawCenteredString(this.font, this.title, left + (WINDOW_WIDTH / 2), top + 8, 0xFFFFFF);

        String blockName = statePacket == null
            ? Component.translatable("gui.hundred_years_war.loot_table_tool.loading_target").getString()
            : statePacket.getBlockDisplayName();

        graphics.drawString(
            this.font,
            Component.translatable("gui.hundred_years_war.loot_table_tool.target", blockName),
            left + LIST_X,
            top + 24,
            0xFFFFFF
        );
        graphics.drawString(
            this.font,
            Component.translatable("gui.hundred_years_war.loot_table_tool.position", targetPos.toShortString()),
            left + LIST_X,
            top + 36,
            0xCCCCCC
        );

        // Text and colour come from two helpers that test the same null cases, so they always
        // agree on the none state.
        graphics.drawString(this.font, getCurrentLootTableLine(), left + LIST_X, top + 48, getCurrentLootTableColor());

        // LootTable 列表区域（带深色边框）。
        int listLeft = left + LIST_X;
        int listTop = top + LIST_Y;
        int listRight = listLeft + LIST_WIDTH;
        int listBottom = listTop + LIST_HEIGHT;

        graphics.fill(listLeft, listTop, listRight, listBottom, 0xFF141414);
        // Same one-pixel inset trick as the outer panel, framing the list area.
        graphics.fill(listLeft + 1, listTop + 1, listRight - 1, listBottom - 1, 0xFF1C1C1C);

        if (lootTableList != null) {
            // 只允许列表在指定区域内绘制，避免条目溢出面板。
            graphics.enableScissor(listLeft, listTop, listRight, listBottom);
            lootTableList.render(graphics, mouseX, mouseY, partialTick);
            graphics.disableScissor();
        }

        // super.render draws the widgets added with addRenderableWidget, which is why the search
        // box and buttons appear above the list.
        super.render(graphics, mouseX, mouseY, partialTick);

        // 状态区域：反馈消息、当前绑定 seed、可用数量。
        graphics.drawString(this.font, feedbackMessage, left + LIST_X, top + 198, feedbackColor);
        // Two layouts: with a binding the seed takes y 210 and a status line y 222; without one,
        // the count line moves up to y 210.
        if (statePacket != null && statePacket.getCurrentLootTableId() != null) {
            graphics.drawString(this.font, getSeedLine(), left + LIST_X, top + 210, 0xCCCCCC);
            // A missing table is reported before an incompatible one, so only one warning ever
            // shows.
            if (!statePacket.isCurrentLootTableExists()) {
                graphics.drawString(
                    this.font,
                    Component.translatable("gui.hundred_years_war.loot_table_tool.current_missing"),
                    left + LIST_X,
                    top + 222,
                    0xFF7777
                );
            } else if (!statePacket.isCurrentLootTableChestCompatible()) {
                graphics.drawString(
                    this.font,
                    Component.translatable("gui.hundred_years_war.loot_table_tool.current_incompatible"),
                    left + LIST_X,
                    top + 222,
                    0xFF7777
                );
            } else {
                // The count reads as filtered over total, e.g. 3 of 40 while a search is active.
                graphics.drawString(
                    this.font,
                    Component.translatable(
                        "gui.hundred_years_war.loot_table_tool.available_count",
                        filteredLootTables.size(),
                        statePacket.getAvailableLootTables().size()
                    ),
                    left + LIST_X,
                    top + 222,
                    0xCCCCCC
                );
            }
        } else {
            graphics.drawString(
                this.font,
                Component.translatable(
                    "gui.hundred_years_war.loot_table_tool.available_count",
                    filteredLootTables.size(),
                    statePacket == null ? 0 : statePacket.getAvailableLootTables().size()
                ),
                left + LIST_X,
                top + 210,
                0xCCCCCC
            );
        }

        // The no-results hint is held back while loading, so an empty list during a refresh shows
        // nothing instead of a misleading message.
        if (lootTableList != null && filteredLootTables.isEmpty() && !loading) {
            graphics.drawCenteredString(
                this.font,
                Component.translatable("gui.hundred_years_war.loot_table_tool.no_results"),
                left + LIST_X + LIST_WIDTH / 2,
                listTop + LIST_HEIGHT / 2 - 4,
                0x888888
            );
        }
    }

    private Component getCurrentLootTableLine() {
        if (statePacket == null || statePacket.getCurrentLootTableId() == null) {
            return Component.translatable(
                "gui.hundred_years_war.loot_table_tool.current",
                Component.translatable("gui.hundred_years_war.loot_table_tool.none")
            );
        }
        // The id is shown in full, namespace included, as text rather than as a translation key.
        return Component.translatable("gui.hundred_years_war.loot_table_tool.current", statePacket.getCurrentLootTableId().toString());
    }

    private Component getSeedLine() {
        if (statePacket == null) {
            return Component.empty();
        }
        long seed = statePacket.getLootTableSeed();
        // A seed of 0 is shown with the random-seed text; any other value is printed as a number,
        // e.g. 12345 shows as "12345".
        if (seed == 0L) {
            return Component.translatable(
                "gui.hundred_years_war.loot_table_tool.seed",
                Component.translatable("gui.hundred_years_war.loot_table_tool.random_seed")
            );
        }
        return Component.translatable("gui.hundred_years_war.loot_table_tool.seed", Long.toString(seed));
    }

    private int getCurrentLootTableColor() {
        // Yellow for no binding, red when the bound table is missing or not chest-compatible,
        // otherwise green.
        if (statePacket == null || statePacket.getCurrentLootTableId() == null) {
            return 0xFFFFAA;
        }
        if (!statePacket.isCurrentLootTableExists() || !statePacket.isCurrentLootTableChestCompatible()) {
            return 0xFF7777;
        }
        return 0x55FF55;
    }

    private boolean hasPendingChanges() {
        if (statePacket == null) {
            // With no state there is nothing to compare against, so no change counts as pending.
            return false;
        }
        return !Objects.equals(pendingLootTableId, statePacket.getCurrentLootTableId());
    }

    private void setPendingLootTable(@Nullable ResourceLocation lootTableId) {
        pendingLootTableId = lootTableId;
        if (lootTableList != null) {
            lootTableList.selectLootTable(lootTableId);
        }
        // Picking a value replaces an earlier server result message with the ready text, but only
        // for supported containers so the unsupported warning stays.
        if (statePacket != null && statePacket.isSupportedContainer()) {
            this.feedbackMessage = Component.translatable("gui.hundred_years_war.loot_table_tool.ready");
            this.feedbackColor = 0xAAAAAA;
        }
        // Runs last so the buttons see the new pending value.
        this.updateButtonState();
    }

    /**
     * 列表控件：负责维护 LootTable 条目与“选择”语义。
     */
    private class LootTableListWidget extends AbstractSelectionList<LootTableListWidget.EntryWidget> {
        public LootTableListWidget(Minecraft minecraft, int width, int height, int x, int y) {
            // The parent constructor takes only the y position and a row height of 24, so x is
            // applied separately with setX.
            super(minecraft, width, height, y, 24);
            this.setX(x);
        }

        protected int getScrollbarPosition() {
            // The scrollbar is placed 6 pixels inside the list's right edge.
            return this.getX() + this.width - 6;
        }

        public int getRowWidth() {
            // With LIST_WIDTH 320 each row is 305 wide, leaving room for the scrollbar.
            return this.width - 15;
        }

        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Only the selected entry is narrated, as its full id; with no selection nothing is
            // added.
            if (this.getSelected() != null) {
                output.add(NarratedElementType.TITLE, Component.literal(this.getSelected().id.toString()));
            }
        }

        /**
         * 按过滤结果重建条目集合。
         */
        public void updateEntries(List<ResourceLocation> lootTables) {
            // Entries are recreated each time, so any previous selection object is gone and must
            // be set again by selectLootTable.
            this.clearEntries();
            for (ResourceLocation id : lootTables) {
                this.addEntry(new EntryWidget(id));
            }
        }

        /**
         * 按 ID 定位并选中条目。
         */
        public void selectLootTable(@Nullable ResourceLocation lootTableId) {
            if (lootTableId == null) {
                // super.setSelected is used here so the override's button refresh is skipped; the
                // screen methods that call this refresh the buttons themselves.
                super.setSelected(null);
                return;
            }

            // Linear search over the current entries; ensureVisible scrolls the list so the match
            // is on screen.
            for (EntryWidget child : this.children()) {
                if (child.id.equals(lootTableId)) {
                    super.setSelected(child);
                    this.ensureVisible(child);
                    return;
                }
            }

            // An id that is not among the filtered entries leaves the list with no selection.
            super.setSelected(null);
        }

        @Override
        public void setSelected(@Nullable EntryWidget entry) {
            // Every outside selection change, such as a click, also refreshes the screen's
            // buttons.
            super.setSelected(entry);
            LootTableToolScreen.this.updateButtonState();
        }

        /**
         * 单条 LootTable 条目，负责渲染与点击分发。
         */
        private class EntryWidget extends AbstractSelectionList.Entry<EntryWidget> {
            /**
             * 条目代表的 LootTable ID。
             */
            private final ResourceLocation id;
            /**
             * The detail button bounds are cached by render and read by mouseClicked, so a click
             * is tested against the position from the last drawn frame.
             */
            private int detailButtonX;
            private int detailButtonY;
            private int detailButtonRight;
            private int detailButtonBottom;

            private EntryWidget(ResourceLocation id) {
                this.id = id;
            }

            public void render(
                @NotNull GuiGraphics graphics,
                int index,
                int y,
                int x,
                int width,
                int height,
                int mouseX,
                int mouseY,
                boolean hovering,
                float partialTick
            ) {
                // Leaves a 4-pixel gap on the right of the row.
                int rowRight = x + width - 4;

                if (LootTableListWidget.this.getSelected() == this) {
                    graphics.fill(x, y, rowRight, y + height, 0x44306A91);
                }
                if (hovering) {
                    // The hover tint is drawn after the selection tint, so a hovered selected row
                    // shows both layered.
                    graphics.fill(x, y, rowRight, y + height, 0x553A3A3A);
                }

                // 当前生效绑定高亮。
                boolean current = LootTableToolScreen.this.statePacket != null
                    && id.equals(LootTableToolScreen.this.statePacket.getCurrentLootTableId());

                // Rows for the server's current binding use gold tones; others use grey and white.
                int namespaceColor = current ? 0xFFE6C85E : 0xFFAAAAAA;
                int pathColor = current ? 0xFFFFEE99 : 0xFFFFFFFF;

                detailButtonRight = rowRight - 4;
                // The button is DETAIL_BUTTON_WIDTH wide and ends 4 pixels before rowRight; for a
                // row of height h it spans y + 4 to y + h - 4.
                detailButtonX = detailButtonRight - DETAIL_BUTTON_WIDTH;
                detailButtonY = y + 4;
                detailButtonBottom = y + height - 4;

                // Text must end 10 pixels before the detail button; Math.max keeps the width at
                // least 10 on a very narrow row.
                int textWidth = Math.max(10, detailButtonX - x - 10);
                String path = id.getPath();
                if (current) {
                    // The current tag is appended before truncation, so on a long path it may be
                    // cut off.
                    path = path + " [" + Component.translatable("gui.hundred_years_war.loot_table_tool.current_tag").getString() + "]";
                }

                String namespace = LootTableToolScreen.this.font.plainSubstrByWidth(id.getNamespace(), textWidth);
                // plainSubstrByWidth trims each line to textWidth, so long ids never run under the
                // detail button.
                String pathLine = LootTableToolScreen.this.font.plainSubstrByWidth(path, textWidth);

                graphics.drawString(LootTableToolScreen.this.font, namespace, x + 5, y + 2, namespaceColor);
                graphics.drawString(LootTableToolScreen.this.font, pathLine, x + 5, y + 11, pathColor);

                // Bounds are inclusive on all sides, the same test mouseClicked uses.
                boolean detailHovered = mouseX >= detailButtonX && mouseX <= detailButtonRight
                    && mouseY >= detailButtonY && mouseY <= detailButtonBottom;

                graphics.fill(
                    detailButtonX,
                    detailButtonY,
                    detailButtonRight,
                    detailButtonBottom,
                    detailHovered ? 0xFF4A4A4A : 0xFF303030
                );

                graphics.drawCenteredString(
                    LootTableToolScreen.this.font,
                    Component.translatable("gui.hundred_years_war.loot_table_tool.details"),
                    detailButtonX + DETAIL_BUTTON_WIDTH / 2,
                    detailButtonY + 4,
                    0xFFFFFF
                );

                if (LootTableListWidget.this.getSelected() == this) {
                    // The 2-pixel blue bar on the left is drawn last so it stays over the hover
                    // and selection fills.
                    graphics.fill(x, y, x + 2, y + height, 0xFF55AAFF);
                }
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Only the left button is handled; other buttons return false so the list can
                // treat them itself.
                if (button == 0) {
                    // The detail area is checked first, so clicking it opens details without
                    // changing the selection.
                    if (mouseX >= detailButtonX && mouseX <= detailButtonRight
                        && mouseY >= detailButtonY && mouseY <= detailButtonBottom) {
                        LootTableToolScreen.this.openDetail(id);
                        return true;
                    }

                    // setSelected refreshes the buttons, then setPendingLootTable stores the id,
                    // reselects the same entry and refreshes them again with the new pending
                    // value.
                    LootTableListWidget.this.setSelected(this);
                    LootTableToolScreen.this.setPendingLootTable(id);
                    return true;
                }
                return false;
            }
        }
    }
}
