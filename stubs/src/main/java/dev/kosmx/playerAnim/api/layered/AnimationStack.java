// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.AnimationStack: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

public class AnimationStack {
    private final List<IAnimation> layers = new ArrayList<>();
    private final List<Integer> priorities = new ArrayList<>();

    /** Layers are kept in ascending priority. */
    public void addAnimLayer(int priority, IAnimation layer) {
        int index = 0;
        while (index < priorities.size() && priorities.get(index) <= priority) {
            index++;
        }
        priorities.add(index, priority);
        layers.add(index, layer);
    }
}
