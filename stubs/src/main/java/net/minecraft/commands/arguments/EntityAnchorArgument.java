// Stand-in for Minecraft 1.21.1 net.minecraft.commands.arguments.EntityAnchorArgument: only what this mod calls.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    /** The point of an entity a position is taken from: its feet or its eyes. */
    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Vec3 apply(Entity entity) {
            return this == EYES ? entity.getEyePosition() : entity.position();
        }

        public static Anchor getByName(String name) {
            for (Anchor anchor : values()) {
                if (anchor.name.equals(name)) {
                    return anchor;
                }
            }
            return null;
        }
    }
}
