// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.storage.loot.LootParams: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The values a loot table is rolled with. */
public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;
    private final LootContextParamSet paramSet;

    LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck, LootContextParamSet paramSet) {
        this.level = level;
        this.params = params;
        this.luck = luck;
        this.paramSet = paramSet;
    }

    public ServerLevel getLevel() { return level; }

    public float getLuck() { return luck; }

    public LootContextParamSet getParamSet() { return paramSet; }

    public boolean hasParam(LootContextParam<?> param) { return params.containsKey(param); }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) { return (T) params.get(param); }

    public <T> T getParameter(LootContextParam<T> param) {
        T value = getParamOrNull(param);
        if (value == null) throw new java.util.NoSuchElementException(param.getName());
        return value;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel getLevel() { return level; }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParam<T> param, @Nullable T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /**
         * No check here, unlike the game, whose create throws IllegalArgumentException when a
         * parameter the set requires is missing or one it does not allow is given.
         */
        public LootParams create(LootContextParamSet paramSet) {
            return new LootParams(level, new HashMap<>(params), luck, paramSet);
        }
    }
}
