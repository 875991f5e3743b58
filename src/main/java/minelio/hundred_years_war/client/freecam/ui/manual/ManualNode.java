/*
 * Holds one manual topic as a title key and a content key, linked to its parent and to its ordered
 * children so the tree can be walked either way.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.ArrayList;
import java.util.List;

public class ManualNode {
    private final String titleKey;
    private final String contentKey;
    private final List<ManualNode> children = new ArrayList<>();
    private ManualNode parent;

    public ManualNode(String titleKey, String contentKey) {
        this.titleKey = titleKey;
        this.contentKey = contentKey;
    }

    /**
     * Sets the child's parent and returns this node, not the child, so further calls add siblings.
     */
    public ManualNode child(ManualNode child) {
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
