// Stand-in for Minecraft's WalkAnimationState; the real class ships with the game.
package net.minecraft.world.entity;

/** Limb-swing position and speed, advanced by movement. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float position() {
        return position;
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
