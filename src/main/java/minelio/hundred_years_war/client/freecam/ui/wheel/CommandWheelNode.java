/*
 * Tree node for the command wheel. It holds a translation key, an icon path and a border colour,
 * plus an optional action that receives the node when run. Children link back through parent, and
 * a state string and dynamic flag mark nodes whose children can be refreshed.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class CommandWheelNode {
    private final String titleKey;  // 翻译键
    private String iconPath;
    private CommandWheelNode parent;
    private final List<CommandWheelNode> children = new ArrayList<>();
    private Consumer<CommandWheelNode> action;
    private String state;  // 用于跟踪动态节点的状态
    private boolean isDynamic = false;  // 标记节点是否可以动态刷新其子节点
    /**
     * Null means no border colour has been set.
     */
    private Integer borderColor;

    public CommandWheelNode(String titleKey) {
        this.titleKey = titleKey;
    }

    // 这个构造函数用于设置翻译键和直接设置动作
    public CommandWheelNode(String titleKey, Consumer<CommandWheelNode> action) {
        this.titleKey = titleKey;
        this.action = action;
    }

    /**
     * Sets the child's parent before adding it, and returns the child so grandchildren can be
     * chained. Duplicates and an existing parent are not checked.
     */
    public CommandWheelNode addChild(CommandWheelNode child) {
        child.setParent(this);
        children.add(child);
        return child;
    }

    // 获取翻译键的原始字符串
    public String getTitleKey() {
        return titleKey;
    }

    // 设置图标路径
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    // getter
    public String getIconPath() {
        return iconPath;
    }

    public void setParent(CommandWheelNode parent) {
        this.parent = parent;
    }

    public CommandWheelNode getParent() {
        return parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    /**
     * Returns the live list, so changes through it edit the tree without setting any parent link.
     */
    public List<CommandWheelNode> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void setAction(Consumer<CommandWheelNode> action) {
        this.action = action;
    }

    public Consumer<CommandWheelNode> getAction() {
        return action;
    }

    public boolean hasAction() {
        return action != null;
    }

    /**
     * Does nothing when there is no action; otherwise the node passes itself, so one action can
     * read its node's state.
     */
    public void executeAction() {
        if (hasAction()) {
            action.accept(this);
        }
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setDynamic(boolean isDynamic) {
        this.isDynamic = isDynamic;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public Integer getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Integer borderColor) {
        this.borderColor = borderColor;
    }
}
