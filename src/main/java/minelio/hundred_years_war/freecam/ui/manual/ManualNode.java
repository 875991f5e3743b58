/*
 * A node in the manual's tree. It holds a translation key for its title and one for its content,
 * an ordered list of children and a link back to its parent. Children are attached through child,
 * which sets that link, so a node that was never passed to child has no parent and acts as a root.
 */
package minelio.hundred_years_war.freecam.ui.manual;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 手册节点，表示目录树中的一个项
 */
@Environment(EnvType.CLIENT)
public class ManualNode {
    private final String titleKey;         // 标题的翻译键
    private final String contentKey;       // 内容的翻译键
    private final List<ManualNode> children = new ArrayList<>();
    private ManualNode parent;

    public ManualNode(String titleKey, String contentKey) {
        this.titleKey = titleKey;
        this.contentKey = contentKey;
    }

    /**
     * 添加子节点
     */
    public ManualNode child(ManualNode child) {
        // Returning this rather than the child lets calls chain to add siblings, which is how
        // ManualTree declares the hierarchy.
        child.parent = this;
        this.children.add(child);
        return this;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getContentKey() {
        return contentKey;
    }

    /**
     * Returns the node's own list, not a copy, so callers that change it change the tree.
     */
    public List<ManualNode> getChildren() {
        return children;
    }

    public ManualNode getParent() {
        return parent;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean hasParent() {
        return parent != null;
    }
}
