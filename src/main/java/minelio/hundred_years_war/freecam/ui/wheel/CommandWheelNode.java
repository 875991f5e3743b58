package minelio.hundred_years_war.freecam.ui.wheel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Command wheel tree node.
 * Represents operations and submenus in each level of the command wheel.
 */
@Environment(EnvType.CLIENT)
public class CommandWheelNode {
    private final String titleKey; // Title translation key
    private String iconPath; // Icon resource path (optional)
    private CommandWheelNode parent; // Parent node
    private final List<CommandWheelNode> children = new ArrayList<>(); // Child nodes
    private Consumer<CommandWheelNode> action; // Click action
    /**
     * For army nodes the state must be an integer string, since the UI parses it as an experience
     * cost.
     */
    private String state; // Optional state string (e.g., current formation)
    /**
     * Dynamic nodes are relabelled from state: the UI builds "titleKey.state" or a special label
     * when both this flag and state are set.
     */
    private boolean isDynamic = false; // Whether node is computed dynamically

    /**
     * Create a node with title key.
     *
     * @param titleKey translation key for the title
     */
    public CommandWheelNode(String titleKey) {
        this.titleKey = titleKey;
    }

    /**
     * Create a node with title key and action.
     *
     * @param titleKey translation key for the title
     * @param action action to run on click
     */
    public CommandWheelNode(String titleKey, Consumer<CommandWheelNode> action) {
        this.titleKey = titleKey;
        this.action = action;
    }

    /**
     * Add a child node.
     *
     * @param child child node
     * @return the added child
     */
    public CommandWheelNode addChild(CommandWheelNode child) {
        // Sets the back-link before adding, so every child in the list knows its parent.
        child.setParent(this);
        children.add(child);
        return child;
    }

    /**
     * Get the title translation key.
     *
     * @return titleKey
     */
    public String getTitleKey() {
        return titleKey;
    }

    /**
     * Set icon path.
     *
     * @param iconPath icon resource path
     */
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /**
     * Get icon path.
     *
     * @return iconPath
     */
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Set parent node.
     *
     * @param parent parent node
     */
    public void setParent(CommandWheelNode parent) {
        this.parent = parent;
    }

    /**
     * Get parent node.
     *
     * @return parent node or null
     */
    public CommandWheelNode getParent() {
        return parent;
    }

    /**
     * Return whether this node has a parent.
     *
     * @return true if parent exists
     */
    public boolean hasParent() {
        return parent != null;
    }

    /**
     * Get children list.
     *
     * @return list of children
     */
    public List<CommandWheelNode> getChildren() {
        // Returns the live list; changes to it alter this node's children directly without setting
        // parents.
        return children;
    }

    /**
     * Return whether this node has children.
     *
     * @return true if there are children
     */
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Set the action for this node.
     *
     * @param action action consumer
     */
    public void setAction(Consumer<CommandWheelNode> action) {
        this.action = action;
    }

    /**
     * Get the action for this node.
     *
     * @return action consumer or null
     */
    public Consumer<CommandWheelNode> getAction() {
        return action;
    }

    /**
     * Return whether this node has an action.
     *
     * @return true if action is present
     */
    public boolean hasAction() {
        return action != null;
    }

    /**
     * Execute the node's action.
     */
    public void executeAction() {
        if (hasAction()) {
            // The node passes itself so one shared action can read this node's state or title.
            action.accept(this);
        }
    }

    /**
     * Set optional state string used for dynamic rendering.
     *
     * @param state state identifier
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * Get optional state string.
     *
     * @return state identifier or null
     */
    public String getState() {
        return state;
    }

    /**
     * Set dynamic flag.
     *
     * @param isDynamic whether node is dynamic
     */
    public void setDynamic(boolean isDynamic) {
        this.isDynamic = isDynamic;
    }

    /**
     * Return whether node is dynamic.
     *
     * @return true if dynamic
     */
    public boolean isDynamic() {
        return isDynamic;
    }
}
