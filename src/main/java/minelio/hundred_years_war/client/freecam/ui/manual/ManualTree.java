/*
 * Builds the manual's fixed topic hierarchy as ManualNode objects. Their keys follow the pattern
 * ui.hundred_years_war.manual.<path>.title and .content. The root has six sections: recruit,
 * command, supply, unit, relation and automation. Every section except recruit has subtopics:
 * three, two, three, two and eight respectively, for 25 nodes in total. The tree is built once per
 * ManualTree instance and handed out through getRoot.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

public class ManualTree {
    private final ManualNode root;

    /**
     * The parentheses decide the shape. child returns the node it was called on, so each inner
     * chain fills its own section before that section is attached to the root. Each children list
     * keeps the order of these calls, so reordering them reorders the topics.
     */
    public ManualTree() {
        this.root = node("ui.hundred_years_war.manual.root.title", "ui.hundred_years_war.manual.root.content")
                .child(node("ui.hundred_years_war.manual.recruit.title", "ui.hundred_years_war.manual.recruit.content"))
                .child(node("ui.hundred_years_war.manual.command.title", "ui.hundred_years_war.manual.command.content")
                        .child(node("ui.hundred_years_war.manual.command.panel.title", "ui.hundred_years_war.manual.command.panel.content"))
                        .child(node("ui.hundred_years_war.manual.command.rts.title", "ui.hundred_years_war.manual.command.rts.content"))
                        .child(node("ui.hundred_years_war.manual.command.staff.title", "ui.hundred_years_war.manual.command.staff.content"))
                )
                .child(node("ui.hundred_years_war.manual.supply.title", "ui.hundred_years_war.manual.supply.content")
                        .child(node("ui.hundred_years_war.manual.supply.player.title", "ui.hundred_years_war.manual.supply.player.content"))
                        .child(node("ui.hundred_years_war.manual.supply.supply_point.title", "ui.hundred_years_war.manual.supply.supply_point.content"))
                )
                .child(node("ui.hundred_years_war.manual.unit.title", "ui.hundred_years_war.manual.unit.content")
                        .child(node("ui.hundred_years_war.manual.unit.pack.title", "ui.hundred_years_war.manual.unit.pack.content"))
                        .child(node("ui.hundred_years_war.manual.unit.equip.title", "ui.hundred_years_war.manual.unit.equip.content"))
                        .child(node("ui.hundred_years_war.manual.unit.unstuck.title", "ui.hundred_years_war.manual.unit.unstuck.content"))
                )
                .child(node("ui.hundred_years_war.manual.relation.title", "ui.hundred_years_war.manual.relation.content")
                        .child(node("ui.hundred_years_war.manual.relation.personal.title", "ui.hundred_years_war.manual.relation.personal.content"))
                        .child(node("ui.hundred_years_war.manual.relation.team.title", "ui.hundred_years_war.manual.relation.team.content"))
                )
                .child(node("ui.hundred_years_war.manual.automation.title", "ui.hundred_years_war.manual.automation.content")
                        .child(node("ui.hundred_years_war.manual.automation.lumber_workstation.title", "ui.hundred_years_war.manual.automation.lumber_workstation.content"))
                        .child(node("ui.hundred_years_war.manual.automation.farming_workstation.title", "ui.hundred_years_war.manual.automation.farming_workstation.content"))
                        .child(node("ui.hundred_years_war.manual.automation.breeding_workstation.title", "ui.hundred_years_war.manual.automation.breeding_workstation.content"))
                        .child(node("ui.hundred_years_war.manual.automation.mining_workstation.title", "ui.hundred_years_war.manual.automation.mining_workstation.content"))
                        .child(node("ui.hundred_years_war.manual.automation.fishing_workstation.title", "ui.hundred_years_war.manual.automation.fishing_workstation.content"))
                        .child(node("ui.hundred_years_war.manual.automation.crafting_workstation.title", "ui.hundred_years_war.manual.automation.crafting_workstation.content"))
                        .child(node("ui.hundred_years_war.manual.automation.transport_workstation.title", "ui.hundred_years_war.manual.automation.transport_workstation.content"))
                        .child(node("ui.hundred_years_war.manual.automation.warehouse.title", "ui.hundred_years_war.manual.automation.warehouse.content"))
                );
    }

    /**
     * Shorthand that keeps the long tree literal readable; it only constructs a node with no
     * parent or children.
     */
    private static ManualNode node(String titleKey, String contentKey) {
        return new ManualNode(titleKey, contentKey);
    }

    /**
     * Returns the same root on every call, so changes to its children lists are seen by every
     * caller.
     */
    public ManualNode getRoot() {
        return root;
    }
}
