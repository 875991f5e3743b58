// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier: only what this mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

import java.util.Optional;
import java.util.function.Function;

import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * Never applies source, unlike playerAnimator.
 */
public class AdjustmentModifier extends AbstractModifier {
    private final Function<String, Optional<PartModifier>> source;

    public AdjustmentModifier(Function<String, Optional<PartModifier>> source) {
        this.source = source;
    }

    public record PartModifier(Vec3f rotation, Vec3f offset) {
    }
}
