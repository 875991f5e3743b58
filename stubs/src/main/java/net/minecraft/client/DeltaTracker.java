// Stand-in for Minecraft 1.21.1 net.minecraft.client.DeltaTracker: only what this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker.DefaultValue(0.0F);
    DeltaTracker ONE = new DeltaTracker.DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) {
            this.value = value;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return this.value;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return this.value;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return this.value;
        }
    }

    // The client's timer: the partial tick is whatever was last set (0 between ticks).
    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;

        public void set(float deltaTicks, float partialTick) {
            this.deltaTicks = deltaTicks;
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return this.deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            // The runsNormally argument is ignored here; Minecraft's timer gives a separate paused
            // partial tick when it is false.
            return this.partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return this.deltaTicks;
        }
    }
}
