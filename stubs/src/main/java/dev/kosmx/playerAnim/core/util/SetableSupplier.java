// Stand-in for the playerAnimator mod: the settable holder that IMutableModel.getEmoteSupplier() returns: only what this mod calls.
package dev.kosmx.playerAnim.core.util;

import java.util.function.Supplier;

public class SetableSupplier<T> implements Supplier<T> {
    private T value;

    public void set(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
