/*
 * Builds the fixed manual hierarchy for each instance: a root with four sections, three of which
 * have sub-pages (three, three and two). Nodes carry only translation keys, so titles and page
 * text are looked up when the screen shows them. Because ManualNode.child returns the node it was
 * called on, each nested chain attaches its children to the node created just before it, and the
 * indentation matches the depth.
 */
package minelio.hundred_years_war.freecam.ui.manual;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ManualTree {
    /**
     * Built by the field initializer, so each new ManualTree has its own separate node objects.
     */
    private final ManualNode root = node("ui.hundred_years_war.manual.root.title", "ui.hundred_years_war.manual.root.content")
            .child(node("ui.hundred_years_war.manual.recruit.title", "ui.hundred_years_war.manual.recruit.content"))
            .child(node("ui.hundred_years_war.manual.command.title", "ui.hundred_years_war.manual.command.content")
                    .child(node("ui.hundred_years_war.manual.command.panel.title", "ui.hundred_years_war.manual.command.panel.content"))
                    .child(node("ui.hundred_years_war.manual.command.rts.title", "ui.hundred_years_war.manual.command.rts.content"))
                    .child(node("ui.hundred_years_war.manual.command.staff.title", "ui.hundred_years_war.manual.command.staff.content"))
            )
            .child(node("ui.hundred_years_war.manual.unit.title", "ui.hundred_years_war.manual.unit.content")
                    .child(node("ui.hundred_years_war.manual.unit.pack.title", "ui.hundred_years_war.manual.unit.pack.content"))
                    .child(node("ui.hundred_years_war.manual.unit.equip.title", "ui.hundred_years_war.manual.unit.equip.content"))
                    .child(node("ui.hundred_years_war.manual.unit.unstuck.title", "ui.hundred_years_war.manual.unit.unstuck.content"))
            )
            .child(node("ui.hundred_years_war.manual.relation.title", "ui.hundred_years_war.manual.relation.content")
                    .child(node("ui.hundred_years_war.manual.relation.personal.title", "ui.hundred_years_war.manual.relation.personal.content"))
                    .child(node("ui.hundred_years_war.manual.relation.team.title", "ui.hundred_years_war.manual.relation.team.content"))
            );

    /**
     * Short factory that keeps the nested declaration readable.
     */
    private static ManualNode node(String titleKey, String contentKey) {
        return new ManualNode(titleKey, contentKey);
    }

    public ManualNode getRoot() {
        return root;
    }
}
