package minelio.hundred_years_war.freecam.ui.wheel;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import minelio.hundred_years_war.freecam.ui.CustomButton;

/**
 * Command wheel UI.
 * Builds an 8-slot circular wheel to support hierarchical command menus.
 */
@Environment(EnvType.CLIENT)
public class CommandWheelUI extends class_437 {
    private final List<TrapezoidButton> buttons = new ArrayList<>(); // Wheel buttons
    private final CommandWheelTree tree = new CommandWheelTree(); // Command wheel tree
    private String lastAttackState = ""; // Track last attack state for changes
    private int currentPage = 0; // Current page for pagination

    private static final int SEGMENT = 8; // Number of segments in the wheel
    private static final int ITEMS_PER_PAGE = 8; // Items per page (same as SEGMENT)
    private static final float INNER = 40;    // Inner radius
    private static final float OUTER = 120;   // Outer radius

    // Pagination button constants
    private static final float PAGINATION_BUTTON_INNER_RADIUS = 5;
    private static final float PAGINATION_BUTTON_OUTER_RADIUS = 20;
    private static final float PAGINATION_BUTTON_ANGLE_SPAN = 40;
    private static final float PAGINATION_BUTTON_Y_OFFSET = 15; // Positive moves down, negative moves up
    private static final float PAGINATION_TEXT_Y_OFFSET = 15; // Positive moves down, negative moves up
    private static final int PAGINATION_TEXT_COLOR = 0xFFFFFF; // Text color (white)
    private static final int PAGINATION_CUSTOM_BUTTON_WIDTH = 15;
    private static final int PAGINATION_CUSTOM_BUTTON_HEIGHT = 10;
    private static final int PAGINATION_BUTTON_SPACING = 15; // Horizontal spacing between buttons
    private static final int PAGINATION_TEXT_HORIZONTAL_OFFSET = 0; // Horizontal text offset

    public CommandWheelUI() {
        super(class_2561.method_43473());
    }

    @Override
    protected void method_25426() {
        // Clean up old component tree
        method_37067();

        // Clear old button list
        buttons.clear();

        // Center of wheel
        int cx = field_22789 / 2, cy = field_22790 / 2;
        // With SEGMENT 8 each slice spans 45 degrees; slot 0 runs from 270 to 315, so the first
        // item sits at the top.
        float segDeg = 360f / SEGMENT; // 45 degrees per segment

        // Update dynamic nodes
        tree.updateDynamicNodes();

        // Get all nodes in current level
        List<CommandWheelNode> allNodesInCurrentLevel = tree.getCurrentNode().getChildren();

        int totalItems = allNodesInCurrentLevel.size();
        // Page count comes from the tree, not from totalItems, so both must agree on the current
        // level.
        int totalPages = tree.getTotalPages(ITEMS_PER_PAGE);

        // Ensure current page is valid
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }
        if (currentPage < 0) {
            currentPage = 0;
        }

        // Get nodes to show on current page
        List<CommandWheelNode> nodesToShow = tree.getCurrentPageNodes(currentPage, ITEMS_PER_PAGE);

        // Calculate how many empty buttons we need to fill remaining slots
        int emptyButtonsNeeded = SEGMENT - nodesToShow.size();

        // Create all button segments (including empty ones)
        for (int i = 0; i < SEGMENT; i++) {
            // Calculate start and end angles
            float a0 = i * segDeg - 90f; // Rotate to start from top
            // Normalize angles to 0-360 range
            if (a0 < 0) a0 += 360f;
            float a1 = a0 + segDeg;
            // Angles wrap into 0-360; the last slot spans 225 to 270 and never wraps.
            if (a1 >= 360f) a1 -= 360f;

            if (i < nodesToShow.size()) {
                // Create button for actual content
                CommandWheelNode node = nodesToShow.get(i);

                // Calculate label based on node type and state
                class_2561 label;
                String titleKey = node.getTitleKey();

                if ("wheel.hundred_years_war.formation".equals(titleKey) &&
                    tree.getCurrentNode() == tree.getRoot() &&
                    node.isDynamic() &&
                    node.getState() != null) {
                    // Formation node: show current formation
                    label = class_2561.method_43469("wheel.hundred_years_war.formation.current",
                        class_2561.method_43471("wheel.hundred_years_war.formation." + node.getState()).getString());
                } else if ("wheel.hundred_years_war.recruitment_config".equals(titleKey) &&
                             tree.getCurrentNode() == tree.getRoot() &&
                             node.isDynamic() &&
                             node.getState() != null) {
                    // Recruitment config node: show current setting
                    class_2561 stateComponent = class_2561.method_43471(node.getState());
                    label = class_2561.method_43469("wheel.hundred_years_war.recruitment_config", stateComponent.getString());
                } else if (titleKey.startsWith("army.hundred_years_war.") && node.isDynamic() && node.getState() != null) {
                    // Leadership selection node: show leadership name and cost with color
                    String baseText = class_2561.method_43471(titleKey).getString();

                    // Calculate cost display with color
                    int expCost = Integer.parseInt(node.getState());
                    int playerExp = getTotalExperience();

                    // Determine color based on whether player has enough experience
                    String costColor = playerExp >= expCost ? "§a" : "§c"; // Green if enough, red if not

                    String costText = class_2561.method_43469("wheel.hundred_years_war.cost", expCost).getString();
                    // Insert color codes and reset them
                    // Add newline between leadership name and cost
                    label = class_2561.method_43470(baseText + "\n" + costColor + costText + "§r");
                } else if (node.isDynamic() && node.getState() != null) {
                    // Generic dynamic state node
                    String stateKey = titleKey + "." + node.getState();
                    label = class_2561.method_43471(stateKey);
                } else {
                    // Default label
                    label = class_2561.method_43471(node.getTitleKey());
                }

                // Captured into a final local for use in the click lambda.
                CommandWheelNode finalNode = node;
                TrapezoidButton btn = new TrapezoidButton(cx, cy, INNER, OUTER,
                        a0, a1, label,
                        () -> {
                            // Execute corresponding action when node is clicked
                            finalNode.executeAction();

                            // Check destination page type
                            String nodeTitleKey = finalNode.getTitleKey();
                            boolean isFormationMode = "wheel.hundred_years_war.formation_mode".equals(nodeTitleKey);
                            boolean isFormationSelection = "wheel.hundred_years_war.formation".equals(nodeTitleKey);
                            boolean isFollow = "wheel.hundred_years_war.follow".equals(nodeTitleKey);
                            boolean isBack = "wheel.hundred_years_war.back".equals(nodeTitleKey);
                            boolean isFormationOption = nodeTitleKey.startsWith("wheel.hundred_years_war.formation.");
                            boolean isCreateSquad = "wheel.hundred_years_war.create_squad".equals(nodeTitleKey);
                            boolean isSelectSquad = "wheel.hundred_years_war.select_squad".equals(nodeTitleKey);

                            // Recruitment related UI checks
                            boolean isRecruitmentConfig = "wheel.hundred_years_war.recruitment_config".equals(nodeTitleKey);
                            boolean isRecruitmentCategory = nodeTitleKey.startsWith("recruitment.hundred_years_war.category.");
                            boolean isRecruitmentUnit = nodeTitleKey.startsWith("recruitment.hundred_years_war.unit.");
                            boolean isLoading = "wheel.hundred_years_war.loading".equals(nodeTitleKey); // Loading node

                            // - Follow: no close
                            // - Formation, squad, back, recruitment and loading nodes: stay open and refresh
                            // - Other nodes: close unless they have both children and an action

                            if (!isFollow) { // Follow never closes
                                // These nodes navigate or change settings inside the wheel, so the
                                // wheel is rebuilt in place instead of closing.
                                if (isFormationMode || isFormationSelection || isBack || isFormationOption || isCreateSquad || isSelectSquad ||
                                    isRecruitmentConfig || isRecruitmentCategory || isRecruitmentUnit || isLoading) {
                                    // These options stay open for further interaction
                                    // Refresh UI to show new menu state
                                    refreshUI();
                                } else if (!finalNode.hasChildren() || finalNode.getAction() == null) {
                                    close();
                                }
                            }
                        });
                method_37063(btn);
                buttons.add(btn);
            } else {
                // Create placeholder button for empty slots
                TrapezoidButton emptyBtn = new TrapezoidButton(cx, cy, INNER, OUTER,
                        a0, a1, class_2561.method_43473(),
                        () -> {
                            // Do nothing - empty button
                        });
                // Empty slots are drawn faded so the ring always shows all eight segments.
                emptyBtn.method_25350(0.3f); // Make it semi-transparent
                method_37063(emptyBtn);
                buttons.add(emptyBtn);
            }
        }

        // Add pagination buttons if needed
        if (totalPages > 1) {
            // Previous page button (left side)
            CustomButton prevPageButton = new CustomButton(
                cx - PAGINATION_BUTTON_SPACING - PAGINATION_CUSTOM_BUTTON_WIDTH, // X position with spacing
                (int)(cy + PAGINATION_BUTTON_Y_OFFSET - PAGINATION_CUSTOM_BUTTON_HEIGHT/2), // Y position (centered)
                PAGINATION_CUSTOM_BUTTON_WIDTH, // Width
                PAGINATION_CUSTOM_BUTTON_HEIGHT, // Height
                class_2561.method_43470("<"), // Label
                button -> {
                    // Page arrows wrap both ways; with 3 pages, going back from page 0 lands on
                    // page 2.
                    currentPage--;
                    if (currentPage < 0) {
                        currentPage = totalPages - 1; // Wrap around to last page
                    }
                    refreshUI();
                } // Action
            );
            method_37063(prevPageButton);

            // Next page button (right side)
            CustomButton nextPageButton = new CustomButton(
                cx + PAGINATION_BUTTON_SPACING, // X position with spacing
                (int)(cy + PAGINATION_BUTTON_Y_OFFSET - PAGINATION_CUSTOM_BUTTON_HEIGHT/2), // Y position (centered)
                PAGINATION_CUSTOM_BUTTON_WIDTH, // Width
                PAGINATION_CUSTOM_BUTTON_HEIGHT, // Height
                class_2561.method_43470(">"), // Label
                button -> {
                    currentPage++;
                    if (currentPage >= totalPages) {
                        currentPage = 0; // Wrap around to first page
                    }
                    refreshUI();
                } // Action
            );
            method_37063(nextPageButton);
        }

        // Initialize last attack state tracker
        CommandWheelNode attackNode = tree.getAttackNode();
        // Seeds the tracker so the tick check does not trigger a refresh for the state just drawn.
        if (attackNode != null && attackNode.getState() != null) {
            lastAttackState = attackNode.getState();
        }
    }

    /**
     * Refresh UI
     */
    public void refreshUI() {
        // Reinitialize buttons after tree updates
        method_25426();
    }

    @Override
    public void method_25393() {
        super.method_25393();

        // Update tree on tick
        tree.updateNodesOnTick();

        // Check for attack state changes
        CommandWheelNode attackNode = tree.getAttackNode();
        if (attackNode != null && attackNode.isDynamic()) {
            String currentState = attackNode.getState();
            // Rebuilds buttons only when the attack node's state actually changes, not on every
            // tick.
            if (currentState != null && !currentState.equals(lastAttackState)) {
                lastAttackState = currentState;
                // Refresh UI to show the new state
                refreshUI();
            }
        }
    }

    /**
     * Close the wheel UI.
     */
    private void close() {
        // Clears the screen first; the handler then only resets its open flag because the wheel is
        // no longer shown.
        field_22787.method_1507(null);
        // Also notify the handler
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        int totalPages = tree.getTotalPages(ITEMS_PER_PAGE);
        if (totalPages > 1) {
            // Scroll up goes back a page and scroll down goes forward, both wrapping; the event is
            // consumed only when there are several pages.
            if (amount > 0) {
                // Scroll up - decrease page
                currentPage--;
                if (currentPage < 0) {
                    currentPage = totalPages - 1; // Wrap around to last page
                }
            } else if (amount < 0) {
                // Scroll down - increase page
                currentPage++;
                if (currentPage >= totalPages) {
                    currentPage = 0; // Wrap around to first page
                }
            }
            // Refresh UI to show the new page
            refreshUI();
            return true;
        }
        return super.method_25401(mouseX, mouseY, amount);
    }

    /**
     * Provide access to the command wheel tree.
     *
     * @return CommandWheelTree instance
     */
    public CommandWheelTree getCommandWheelTree() {
        return tree;
    }

    /**
     * Calculate total player experience points.
     *
     * @return total experience points
     */
    private int getTotalExperience() {
        if (field_22787.field_1724 == null) {
            return 0;
        }

        // Experience = progress in current level + total experience for all previous levels
        int currentExp = (int)(field_22787.field_1724.field_7510 * field_22787.field_1724.method_7349()) + getTotalExperienceForLevel(field_22787.field_1724.field_7520);
        return currentExp;
    }

    /**
     * Calculate total experience required to reach a given level,
     * using the standard total-experience formulas.
     *
     * @param level the level
     * @return total experience points required
     */
    private int getTotalExperienceForLevel(int level) {
        if (level < 0) return 0;

        if (level <= 16) {
            // Level 16 gives 256 + 96 = 352.
            return level * level + 6 * level;
        }
        if (level <= 31) {
            // Level 17 gives 722.5 - 688.5 + 360 = 394.
            return (int)(2.5 * level * level - 40.5 * level + 360.0);
        }
        // Level 32 gives 4608 - 5200 + 2220 = 1628.
        return (int)(4.5 * level * level - 162.5 * level + 2220.0);
    }

    /**
     * Check whether we are currently in recruitment leadership selection.
     * In this context, we should show player experience points above abilities.
     *
     * @return true if in recruitment leadership selection context
     */
    private boolean isInRecruitmentLevelSelection() {
        CommandWheelNode currentNode = tree.getCurrentNode();

        // Not in a node or node has no children
        if (currentNode == null || currentNode.getChildren().isEmpty()) {
            return false;
        }

        // Check if we are at a level where children are level names
        // This indicates we're choosing a leadership level for recruitment
        boolean hasLevelNodes = false;
        // Counts as leadership selection only when every child is an army node or back, with at
        // least one army node.
        for (CommandWheelNode child : currentNode.getChildren()) {
            String titleKey = child.getTitleKey();
            // Check if children are level nodes
            if (titleKey.startsWith("army.hundred_years_war.")) {
                hasLevelNodes = true;
            } else if (!"wheel.hundred_years_war.back".equals(titleKey)) {
                // Allow back button but not other unexpected nodes
                // This helps distinguish from other menu contexts
                return false;
            }
        }

        return hasLevelNodes;
    }

    /**
     * Keep the game running while the wheel is open.
     *
     * @return false so the game does not pause
     */
    public boolean method_25421() {
        // Returning false keeps the world ticking behind the wheel.
        return false;
    }

    /**
     * Override render method to add player experience points text.
     *
     * @param guiGraphics GUI graphics context
     * @param mouseX mouse X position
     * @param mouseY mouse Y position
     * @param partialTicks partial tick time
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTicks);

        // Render player experience text only in recruitment leadership selection context
        if (field_22787.field_1724 != null && isInRecruitmentLevelSelection()) {
            int playerExp = getTotalExperience();
            String expText = class_2561.method_43469("wheel.hundred_years_war.player_exp", playerExp).getString();

            // Split text into lines if it contains newlines
            String[] lines = expText.split("\\n");

            // Calculate starting position for all lines
            int lineHeight = this.field_22787.field_1772.field_1811;
            int totalHeight = lines.length * lineHeight;
            // Text block is centred on a point 15 pixels above screen centre.
            int startY = this.field_22790 / 2 - 15 - totalHeight / 2;

            // Render each line, coloring the numbers
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];

                // Separate text and numbers, applying yellow color to numbers
                if (line.matches(".*\\d+.*")) {
                    // Split the line into text and numbers
                    String textPart = line.replaceAll("\\d+", "").trim();
                    String numberPart = line.replaceAll("\\D+", "");

                    // Calculate total width for centering
                    int textWidth = this.field_22787.field_1772.method_1727(textPart);
                    // Apply yellow color to numbers
                    int numberWidth = this.field_22787.field_1772.method_1727("§e" + numberPart + "§r");
                    int totalWidth = textWidth + numberWidth;

                    // Calculate centered position
                    int startX = this.field_22789 / 2 - totalWidth / 2;

                    // Render text part in normal color
                    int textY = startY + (i * lineHeight);
                    guiGraphics.method_25303(this.field_22787.field_1772, textPart, startX, textY, PAGINATION_TEXT_COLOR);
                    // Render number part in yellow
                    guiGraphics.method_25303(this.field_22787.field_1772, "§e" + numberPart + "§r", startX + textWidth, textY, PAGINATION_TEXT_COLOR);
                } else {
                    // No numbers in this line, render normally
                    int textWidth = this.field_22787.field_1772.method_1727(line);
                    int textX = this.field_22789 / 2 - textWidth / 2;
                    int textY = startY + (i * lineHeight);
                    guiGraphics.method_25303(this.field_22787.field_1772, line, textX, textY, PAGINATION_TEXT_COLOR);
                }
            }
        }

        // Render pagination text if there are multiple pages
        int totalPages = tree.getTotalPages(ITEMS_PER_PAGE);
        if (totalPages > 1) {
            String pageText = (currentPage + 1) + " / " + totalPages;
            int textWidth = this.field_22787.field_1772.method_1727(pageText);
            int textX = this.field_22789 / 2 - textWidth / 2 + PAGINATION_TEXT_HORIZONTAL_OFFSET;
            // Use the same Y offset as buttons for alignment
            int textY = this.field_22790 / 2 + (int)PAGINATION_TEXT_Y_OFFSET - this.field_22787.field_1772.field_1811 / 2;
            guiGraphics.method_25303(this.field_22787.field_1772, pageText, textX, textY, PAGINATION_TEXT_COLOR);
        }
    }
}
