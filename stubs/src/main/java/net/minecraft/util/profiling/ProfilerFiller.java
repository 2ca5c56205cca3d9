// Stand-in for Minecraft's ProfilerFiller (timing sections of work); the real class ships with the game.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** Records nothing. */
    ProfilerFiller EMPTY = new ProfilerFiller() {
        @Override
        public void push(String name) {
        }

        @Override
        public void pop() {
        }
    };

    void push(String name);

    void pop();
}
