// Stand-in for Minecraft 1.21.1 net.minecraft.network.syncher.EntityDataSerializer: only what this mod calls.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

/**
 * Has no stream codec here, unlike the game's serializer.
 */
public interface EntityDataSerializer<T> {
    T copy(T value);

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    static <T> EntityDataSerializer<T> simple() {
        return value -> value;
    }

    static <T> EntityDataSerializer<T> copying(UnaryOperator<T> copier) {
        return copier::apply;
    }
}
