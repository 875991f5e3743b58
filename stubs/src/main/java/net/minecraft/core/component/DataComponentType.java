// Stand-in for Minecraft 1.21.1 net.minecraft.core.component.DataComponentType: only what this mod calls.
package net.minecraft.core.component;

/** The key of one kind of component an item stack can carry. */
public interface DataComponentType<T> {
    static <T> Builder<T> builder() { return new Builder<>(); }

    final class Builder<T> {
        private String name = "custom";

        /**
         * Only in this stub; Minecraft's builder has no name method.
         */
        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public DataComponentType<T> build() {
            String n = name;
            return new DataComponentType<>() {
                @Override
                public String toString() { return n; }
            };
        }
    }
}
