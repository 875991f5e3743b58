package minelio.hundred_years_war.entity.utils;

import net.minecraft.class_1799;

public interface BackItemHolder {
    class_1799 getBackItem();
    void setBackItem(class_1799 stack);
    default boolean shouldRenderBackItem() {
        // Treats an empty stack as nothing to render; getBackItem must not return null or this
        // throws.
        return !getBackItem().method_7960();
    }
}
