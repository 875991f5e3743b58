/*
 * Shows the in-game manual as a centered two-column window: a scrollable list of the current
 * node's children on the left, and the current node's text on the right, split into fixed-height
 * pages. Navigation walks a ManualTree: picking a list entry calls navigateTo, which rebuilds the
 * list and re-parses the text, while Back climbs to the parent or, at the root, opens CustomUI.
 * Every position derives from leftPos and topPos through the small getters at the bottom, so init
 * must run before render or any update method. Page state lives in currentPage and totalPages,
 * which only updateContent and changePage change.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.CustomUI;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public class ManualUI extends Screen {

    private static final int WINDOW_WIDTH = 350;
    private static final int WINDOW_HEIGHT = 250;
    /**
     * This width also fixes where the divider and the content box start.
     */
    private static final int TABLE_OF_CONTENTS_WIDTH = 120;

    /**
     * Top-left corner of the window, recomputed in init so the window stays centered.
     */
    private int leftPos;
    private int topPos;
    private ManualTree manualTree;
    /**
     * Kept across init calls, so resizing the screen keeps the open node but resets its page.
     */
    private ManualNode currentNode;
    private TableOfContentsWidget tocWidget;
    private CustomButton backButton;
    private CustomButton closeButton;
    /**
     * Replaced wholesale by updateContent on each parse.
     */
    private List<ManualPage> contentPages = new ArrayList<>();
    private int currentPage = 0;
    private int totalPages = 1;
    private CustomButton prevPageButton;
    private CustomButton nextPageButton;

    /**
     * Used both to size each page and as the parser's line spacing, so pages and drawn lines
     * agree.
     */
    private static final int CONTENT_LINE_HEIGHT = 12;

    /**
     * The manual always opens at the tree root.
     */
    public ManualUI() {
        super(Component.translatable("ui.hundred_years_war.manual.title"));
        this.manualTree = new ManualTree();
        this.currentNode = manualTree.getRoot();
    }

    @Override
    protected void init() {
        super.init();
        // Centers the window, e.g. a screen 854 wide gives (854 - 350) / 2 = 252.
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;

        int tocTop = getTocTop();
        // The list runs from just under its heading to the columns' bottom, with at least 20 px if
        // the screen is very short.
        int tocHeight = Math.max(20, getColumnsBottom() - tocTop);
        tocWidget = new TableOfContentsWidget(minecraft, 
            TABLE_OF_CONTENTS_WIDTH,
            tocHeight,
            tocTop,
            tocTop + tocHeight,
            20  // Item height
        );
        tocWidget.setLeftPos(getContentLeft());
        updateTableOfContents();
        // Registered for input only; render draws it by hand so it sits between the window frame
        // and the page text.
        addWidget(tocWidget);

        backButton = new CustomButton(
            getContentLeft(),
            getBottomButtonY(),
            60,
            20,
            Component.translatable("ui.hundred_years_war.manual.back"),
            button -> navigateBack()
        );
        addRenderableWidget(backButton);

        closeButton = new CustomButton(
            getContentRight() - 60,
            getBottomButtonY(),
            60,
            20,
            Component.translatable("ui.hundred_years_war.close"),
            button -> onClose()
        );
        addRenderableWidget(closeButton);

        int paginationY = getBottomButtonY();

        int paginationCenterX = getPaginationCenterX();
        prevPageButton = new CustomButton(
            paginationCenterX - 26,
            paginationY,
            20,
            20,
            Component.literal("←"),
            button -> changePage(-1)
        );
        nextPageButton = new CustomButton(
            paginationCenterX + 6,
            paginationY,
            20,
            20,
            Component.literal("→"),
            button -> changePage(1)
        );
        addRenderableWidget(prevPageButton);
        addRenderableWidget(nextPageButton);

        // Parsing needs the font and the layout sizes, so it happens here; each resize re-parses
        // and returns to the first page.
        updateContent();
        updateBackButton();
        updatePaginationButtons();
    }

    private void updateTableOfContents() {
        tocWidget.clearEntries();
        // Each entry's action captures its own child node, so clicking it navigates one level
        // down.
        for (ManualNode child : currentNode.getChildren()) {
            ManualTableOfContentsEntry entry = new ManualTableOfContentsEntry(
                Component.translatable(child.getTitleKey()),
                tocWidget,
                () -> navigateTo(child)
            );
            tocWidget.addEntry(entry);
        }
        // Reset scroll when table of contents updates
        tocWidget.setScrollAmount(0);
    }

    private void updateContent() {
        contentPages.clear();
        currentPage = 0;

        Component content = Component.translatable(currentNode.getContentKey());
        int contentWidth = getContentTextWidth();
        // The parser breaks the text into pages of at most getContentMaxLines lines that fit the
        // text width.
        contentPages = ManualContentParser.parseContent(content, contentWidth, font, getContentMaxLines(), CONTENT_LINE_HEIGHT);
        // An empty result still counts as one page, so the indicator reads 1/1 and both arrows are
        // disabled.
        totalPages = Math.max(1, contentPages.size());

        updatePaginationButtons();
    }

    private void updateBackButton() {
        // Back stays enabled even at the root, where it leaves the manual for CustomUI.
        backButton.active = true;
    }

    private void updatePaginationButtons() {
        prevPageButton.active = currentPage > 0;
        // For example, with 3 pages, page 0 enables only next, and page 2 enables only prev.
        nextPageButton.active = currentPage < totalPages - 1;
    }

    private void changePage(int delta) {
        int newPage = currentPage + delta;
        // Out-of-range moves are ignored, e.g. page index 2 of 3 plus 1 gives 3, which fails the
        // check and leaves the page unchanged.
        if (newPage >= 0 && newPage < totalPages) {
            currentPage = newPage;
            updatePaginationButtons();
        }
    }

    private void navigateTo(ManualNode node) {
        currentNode = node;
        updateTableOfContents();
        updateContent();
        updateBackButton();
    }

    private void navigateBack() {
        // At the root, Back opens CustomUI instead of closing to the game.
        if (currentNode.hasParent()) {
            navigateTo(currentNode.getParent());
        } else {
            Minecraft.getInstance().setScreen(new CustomUI());
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        Component title = Component.translatable(currentNode.getTitleKey());
        // Draw order matters: background and window frame first, then list and page text, then
        // buttons, then tooltips on top.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        UIStyle.drawStandardWindow(guiGraphics, font, title, leftPos, topPos, WINDOW_WIDTH, WINDOW_HEIGHT);

        // Table of contents title
        UIStyle.drawString(guiGraphics, font, Component.translatable("ui.hundred_years_war.manual.toc"), getContentLeft(), getContentTop(), -986896);

        int dividerX = getDividerX();
        UIStyle.drawSeparator(guiGraphics, dividerX, getContentTop(), getColumnsBottom());

        // Scrollable table of contents
        tocWidget.render(guiGraphics, mouseX, mouseY, partialTick);

        // Manual content area
        int contentBoxLeft = getContentBoxLeft();
        int contentBoxTop = getContentBoxTop();
        int contentBoxWidth = Math.max(20, getContentBoxRight() - contentBoxLeft);
        int contentBoxHeight = Math.max(20, getContentBoxBottom() - contentBoxTop);
        int contentX = getContentTextX();
        int contentY = getContentTextY();
        
        // Content pane background with border
        UIStyle.drawInsetBox(guiGraphics, contentBoxLeft, contentBoxTop, contentBoxWidth, contentBoxHeight);
        
        // Render current page content before the other widgets
        if (!contentPages.isEmpty() && currentPage < contentPages.size()) {
            ManualPage currentPage = contentPages.get(this.currentPage);
            currentPage.render(guiGraphics, contentX, contentY, -986896);
        }

        // Draw page information above buttons
        String pageInfo = String.format("%d/%d", currentPage + 1, totalPages);
        int pageInfoX = getPaginationCenterX();
        int pageInfoY = getPageInfoY();
        guiGraphics.drawCenteredString(font, pageInfo, pageInfoX, pageInfoY, -4671304);
        
        // Render other widgets (including back and close buttons)
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        
        // Render tooltips last so they appear above everything
        if (!contentPages.isEmpty() && currentPage < contentPages.size()) {
            ManualPage currentPage = contentPages.get(this.currentPage);
            currentPage.renderTooltips(guiGraphics, mouseX, mouseY, contentX, contentY);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double scrollDelta) {
        // Check if scrolling in table of contents area
        if (mouseX >= tocWidget.getLeft() && mouseX <= tocWidget.getRight() &&
            mouseY >= tocWidget.getTop() && mouseY <= tocWidget.getBottom()) {
            return tocWidget.mouseScrolled(mouseX, mouseY, horizontalAmount, scrollDelta);
        }
        
        // Check if scrolling in content area - switch content pages
        int contentAreaLeft = getContentBoxLeft();
        int contentAreaRight = getContentBoxRight();
        int contentAreaTop = getContentBoxTop();
        int contentAreaBottom = getContentBoxBottom();
        if (mouseX >= contentAreaLeft && mouseX <= contentAreaRight &&
            mouseY >= contentAreaTop && mouseY <= contentAreaBottom) {
            // Wheel down (negative delta) moves forward and zero or positive moves back; the event
            // counts as handled even when already at the first or last page.
            if (scrollDelta < 0) {
                changePage(1);
            } else {
                changePage(-1);
            }
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, scrollDelta);
    }

    @Override
    public void onClose() {
        // Clearing the screen returns straight to the game instead of reopening a previous screen.
        Minecraft.getInstance().setScreen(null);
    }

    private int getContentLeft() {
        return UIStyle.getContentLeft(leftPos);
    }

    private int getContentTop() {
        return UIStyle.getContentTop(topPos);
    }

    private int getContentRight() {
        return UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
    }

    private int getBottomButtonY() {
        return UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);
    }

    /**
     * Leaves 12 px for the table-of-contents heading drawn at getContentTop.
     */
    private int getTocTop() {
        return getContentTop() + 12;
    }

    private int getPageInfoY() {
        return getBottomButtonY() - 12;
    }

    /**
     * Sits 8 px above the page indicator, which is 12 px above the buttons, so both columns end 20
     * px above the button row.
     */
    private int getColumnsBottom() {
        return getPageInfoY() - 8;
    }

    /**
     * The divider is 6 px past the list column, and the content box starts 10 px further, 136 px
     * right of the content edge.
     */
    private int getDividerX() {
        return getContentLeft() + TABLE_OF_CONTENTS_WIDTH + 6;
    }

    private int getContentBoxLeft() {
        return getDividerX() + 10;
    }

    private int getContentBoxTop() {
        return getContentTop() + 12;
    }

    private int getContentBoxRight() {
        return getContentRight();
    }

    private int getContentBoxBottom() {
        return getColumnsBottom();
    }

    private int getContentTextX() {
        return getContentBoxLeft() + 6;
    }

    private int getContentTextY() {
        return getContentBoxTop() + 6;
    }

    /**
     * Subtracts 6 px padding on each side of the box, never going below 1.
     */
    private int getContentTextWidth() {
        return Math.max(1, getContentBoxRight() - getContentBoxLeft() - 12);
    }

    private int getContentTextHeight() {
        return Math.max(CONTENT_LINE_HEIGHT, getContentBoxBottom() - getContentBoxTop() - 12);
    }

    /**
     * For example, a box 150 px tall gives a text height of 138 and 138 / 12 = 11 lines per page.
     */
    private int getContentMaxLines() {
        return Math.max(1, getContentTextHeight() / CONTENT_LINE_HEIGHT);
    }

    /**
     * Centers the page indicator and the arrows: prev spans center - 26 to center - 6, next spans
     * center + 6 to center + 26.
     */
    private int getPaginationCenterX() {
        return (getContentBoxLeft() + getContentBoxRight()) / 2;
    }
}
