// Stand-in for Minecraft's FoodData; the real class ships with the game.
package net.minecraft.world.food;

/** A player's hunger: food level (0-20) and saturation. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.min(20, foodLevel + nutrition);
        saturationLevel = Math.min(foodLevel, saturationLevel + saturation);
    }

    /** Below a full food level of 20. */
    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void eat(FoodProperties food) {
        eat(food.nutrition(), food.saturation());
    }
}
