// Stand-in for Minecraft 1.21.1 net.minecraft.world.food.FoodProperties: only what this mod calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    public int eatDurationTicks() { return (int) (this.eatSeconds * 20.0F); }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6F;

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturationModifier(float saturationModifier) {
            this.saturationModifier = saturationModifier;
            return this;
        }

        public Builder alwaysEdible() {
            this.canAlwaysEat = true;
            return this;
        }

        public Builder fast() {
            this.eatSeconds = 0.8F;
            return this;
        }

        public FoodProperties build() {
            return new FoodProperties(this.nutrition, this.nutrition * this.saturationModifier * 2.0F, this.canAlwaysEat, this.eatSeconds);
        }
    }
}
