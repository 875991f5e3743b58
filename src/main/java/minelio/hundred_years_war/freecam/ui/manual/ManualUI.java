/*
 * The manual screen is a centered 350 by 250 window. On the left, a table of contents lists the
 * current node's children; on the right, the current node's translated text is split into pages.
 * Going to a node rebuilds the list and parses the content again. Back moves to the parent, or
 * opens CustomUI when at the root. Pages change through the arrow buttons or the mouse wheel over
 * the content area, and currentPage with totalPages drives both the button states and the page
 * counter.
 */
package minelio.hundred_years_war.freecam.ui.manual;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import minelio.hundred_years_war.freecam.ui.CustomButton;
import minelio.hundred_years_war.freecam.ui.CustomUI;

@Environment(EnvType.CLIENT)
public class ManualUI extends class_437 {
    // UI Configuration Constants
    private static final int WINDOW_WIDTH = 350;
    private static final int WINDOW_HEIGHT = 250;
    private static final int TABLE_OF_CONTENTS_WIDTH = 120;

    // UI State
    private int leftPos;
    private int topPos;
    private ManualTree manualTree;
    /**
     * Set only by the constructor and navigateTo, so repeated calls to method_25426 rebuild the
     * widgets for the same node.
     */
    private ManualNode currentNode;
    private TableOfContentsWidget tocWidget;
    private CustomButton backButton;
    private CustomButton closeButton;
    /**
     * Replaced wholesale by the parser's result in updateContent. It stays empty until then, so
     * render draws no page before the first parse.
     */
    private List<ManualPage> contentPages = new ArrayList<>();
    private int currentPage = 0;
    /**
     * Kept at 1 or more, so a node that parses to no pages still shows 1/1.
     */
    private int totalPages = 1;
    private CustomButton prevPageButton;
    private CustomButton nextPageButton;

    /**
     * Lines per page and pixels per line, both handed to the parser.
     */
    private static final int CONTENT_MAX_LINES = 12;
    private static final int CONTENT_LINE_HEIGHT = 12;

    public ManualUI() {
        super(class_2561.method_43471("ui.hundred_years_war.manual.title"));
        this.manualTree = new ManualTree();
        this.currentNode = manualTree.getRoot();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Centers the window. For example, a value of 480 gives a left edge of (480 - 350) / 2 =
        // 65.
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;

        // Table of Contents configuration
        int tocTop = topPos + 20 + 20;
        // The list starts 40 pixels down, leaving room for the title and the contents label. It
        // runs 170 pixels to topPos + 210, which ends above the button row at topPos + 220.
        int tocHeight = 170;

        // Initialize ToC widget
        this.tocWidget = new TableOfContentsWidget(
                this.field_22787,
                TABLE_OF_CONTENTS_WIDTH,
                tocHeight,
                tocTop,
                tocTop + tocHeight,
                20
        );
        this.tocWidget.method_25333(leftPos + 10);
        // The widget must exist before updateTableOfContents fills it with rows.
        updateTableOfContents();
        this.method_25429(tocWidget);

        // Bottom buttons
        this.backButton = new CustomButton(
                leftPos + 10,
                topPos + WINDOW_HEIGHT - 20 - 10,
                60,
                20,
                class_2561.method_43471("ui.hundred_years_war.manual.back"),
                button -> navigateBack()
        );
        this.method_37063(backButton);

        this.closeButton = new CustomButton(
                leftPos + WINDOW_WIDTH - 60 - 10,
                topPos + WINDOW_HEIGHT - 20 - 10,
                60,
                20,
                class_2561.method_43471("ui.hundred_years_war.close"),
                button -> this.method_25419()
        );
        this.method_37063(closeButton);

        // The arrows sit at topPos + 192, and render places the page counter text at topPos + 196
        // between them.
        int paginationY = topPos + WINDOW_HEIGHT - 20 - 20 - 18;
        // This is the center of the right pane, 120 + 115 = 235 pixels from the left edge. The
        // arrows span center - 50 to - 30 and + 30 to + 50, leaving a 60 pixel gap for the
        // counter.
        int paginationCenterX = leftPos + TABLE_OF_CONTENTS_WIDTH + (WINDOW_WIDTH - TABLE_OF_CONTENTS_WIDTH) / 2;

        this.prevPageButton = new CustomButton(
                paginationCenterX - 50,
                paginationY,
                20,
                20,
                class_2561.method_43470("←"),
                button -> changePage(-1)
        );

        this.nextPageButton = new CustomButton(
                paginationCenterX + 30,
                paginationY,
                20,
                20,
                class_2561.method_43470("→"),
                button -> changePage(1)
        );

        this.method_37063(prevPageButton);
        this.method_37063(nextPageButton);

        // This must run after both arrow buttons exist, because updateContent calls
        // updatePaginationButtons on them.
        updateContent();
        updateBackButton();
        updatePaginationButtons();
    }

    private void updateTableOfContents() {
        // Clears the old rows first. A leaf node has no children, so it leaves the list empty.
        this.tocWidget.method_25339();

        for (ManualNode child : currentNode.getChildren()) {
            ManualTableOfContentsEntry entry = new ManualTableOfContentsEntry(
                    class_2561.method_43471(child.getTitleKey()),
                    tocWidget,
                    () -> navigateTo(child)
            );
            this.tocWidget.method_25321(entry);
        }

        // Each rebuilt list starts scrolled to the top.
        this.tocWidget.method_25307(0);
    }

    private void updateContent() {
        this.contentPages.clear();
        this.currentPage = 0;

        class_2561 content = class_2561.method_43471(currentNode.getContentKey());
        
        // 350 - 120 - 30 = 200 pixels of text width for wrapping.
        int contentWidth = WINDOW_WIDTH - TABLE_OF_CONTENTS_WIDTH - 20 - 10;

        this.contentPages = ManualContentParser.parseContent(
                content,
                contentWidth,
                this.field_22793,
                CONTENT_MAX_LINES,
                CONTENT_LINE_HEIGHT
        );

        this.totalPages = Math.max(1, this.contentPages.size());
        updatePaginationButtons();
    }

    private void updateBackButton() {
        // Enabled in every state, since at the root it leads to CustomUI instead of doing nothing.
        backButton.field_22763 = true;
    }

    private void updatePaginationButtons() {
        // With 3 pages: on page 0 only next is active, on page 2 only prev is active, and with a
        // single page neither is.
        prevPageButton.field_22763 = currentPage > 0;
        nextPageButton.field_22763 = currentPage < totalPages - 1;
    }

    private void changePage(int delta) {
        int newPage = currentPage + delta;
        // Moves outside 0 to totalPages - 1 are ignored, so scrolling past the last page has no
        // effect.
        if (newPage >= 0 && newPage < totalPages) {
            currentPage = newPage;
            updatePaginationButtons();
        }
    }

    private void navigateTo(ManualNode node) {
        this.currentNode = node;
        updateTableOfContents();
        updateContent();
        updateBackButton();
    }

    private void navigateBack() {
        if (currentNode.hasParent()) {
            navigateTo(currentNode.getParent());
        } else {
            class_310.method_1551().method_1507(new CustomUI());
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Render background
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0000000);

        // Draw border
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + 1, 0xFFFFFFFF);
        guiGraphics.method_25294(leftPos, topPos + WINDOW_HEIGHT - 1, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(leftPos, topPos, leftPos + 1, topPos + WINDOW_HEIGHT, 0xFFFFFFFF);
        guiGraphics.method_25294(leftPos + WINDOW_WIDTH - 1, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF);

        // Render title
        class_2561 title = class_2561.method_43471(currentNode.getTitleKey());
        guiGraphics.method_27534(this.field_22793, title, leftPos + WINDOW_WIDTH / 2, topPos + 10, 0xFFFFFF);

        // Render ToC label
        guiGraphics.method_27535(
                this.field_22793,
                class_2561.method_43471("ui.hundred_years_war.manual.toc"),
                leftPos + 10,
                topPos + 20 + 5,
                16777215
        );

        // Draw separator
        int separatorX = leftPos + TABLE_OF_CONTENTS_WIDTH + 10;
        guiGraphics.method_25294(
                separatorX,
                topPos + 20 + 20,
                separatorX + 1,
                topPos + WINDOW_HEIGHT - 10 - 20,
                0xFFFFFFFF
        );

        // Render ToC widget
        tocWidget.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // Render content
        int contentX = leftPos + TABLE_OF_CONTENTS_WIDTH + 20;
        int contentY = topPos + 20 + 20;
        
        // Bounds guard: an empty parse leaves nothing to draw even though totalPages reports 1.
        if (!contentPages.isEmpty() && currentPage < contentPages.size()) {
            // This local shadows the currentPage index field, so the index is read as
            // this.currentPage.
            ManualPage currentPage = contentPages.get(this.currentPage);
            currentPage.render(guiGraphics, contentX, contentY, 0xFFFFFF);
        }

        // Render page number
        String pageInfo = String.format("%d/%d", currentPage + 1, totalPages);
        int pageInfoX = leftPos + TABLE_OF_CONTENTS_WIDTH + (WINDOW_WIDTH - TABLE_OF_CONTENTS_WIDTH) / 2;
        int pageInfoY = topPos + WINDOW_HEIGHT - 20 - 20 - 14;

        guiGraphics.method_25300(
                this.field_22793,
                pageInfo,
                pageInfoX,
                pageInfoY,
                0xFFFFFF
        );

        // Render buttons
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        
        // Render image tooltips
        if (!contentPages.isEmpty() && currentPage < contentPages.size()) {
            ManualPage currentPage = contentPages.get(this.currentPage);
            currentPage.renderTooltips(guiGraphics, mouseX, mouseY, contentX, contentY);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDelta) {
        // The list bounds are checked first, so the wheel over the contents list scrolls the list
        // and never turns pages.
        if (mouseX >= tocWidget.getLeft() && mouseX <= tocWidget.getRight() &&
                mouseY >= tocWidget.getTop() && mouseY <= tocWidget.getBottom()) {
            return tocWidget.method_25401(mouseX, mouseY, scrollDelta);
        }
        
        // 检查鼠标是否在内容区域
        int contentAreaLeft = leftPos + TABLE_OF_CONTENTS_WIDTH + 10;
        int contentAreaRight = leftPos + WINDOW_WIDTH - 10;
        int contentAreaTop = topPos + 20 + 20;
        // The content area is topPos + 40 to topPos + 195 and stops above the arrow row at topPos
        // + 192 minus a few pixels of slack.
        int contentAreaBottom = topPos + WINDOW_HEIGHT - 10 - 20 - 25; // 留出分页按钮空间
        
        if (mouseX >= contentAreaLeft && mouseX <= contentAreaRight &&
                mouseY >= contentAreaTop && mouseY <= contentAreaBottom) {
            // 在内容区域内滚动控制翻页
            if (scrollDelta < 0) {
                changePage(1); // 向下滚动，下一页
            } else {
                changePage(-1); // 向上滚动，上一页
            }
            return true;
        }
        
        return super.method_25401(mouseX, mouseY, scrollDelta);
    }

    @Override
    public void method_25419() {
        // Both this override and the close button pass null here rather than opening CustomUI, so
        // closing leaves the manual without returning to that screen.
        class_310.method_1551().method_1507(null);
    }
}
