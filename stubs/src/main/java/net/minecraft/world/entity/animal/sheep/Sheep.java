// Stand-in for Minecraft's Sheep; the real class ships with the game.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A sheep: bred with wheat; shearing drops wool and leaves it sheared. */
public class Sheep extends Animal {
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT);
    }

    public boolean isSheared() {
        return sheared;
    }

    public boolean readyForShearing() {
        return isAlive() && !sheared && !isBaby();
    }

    /** Shears the sheep: it drops one to three white wool. */
    public void shear(ServerLevel level, SoundSource source, ItemStack tool) {
        sheared = true;
        int count = 1 + getRandom().nextInt(3);
        for (int i = 0; i < count; i++) spawnAtLocation(level, new ItemStack(Items.WHITE_WOOL), 1.0F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Sheared", sheared);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        sheared = input.getBooleanOr("Sheared", false);
    }
}
