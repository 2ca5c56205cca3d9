// Stand-in for Minecraft's GameTestSequence; the real class ships with the game.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** Steps run one after another: wait until a check passes, idle, execute, succeed. */
public class GameTestSequence {
    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private int current;
    private long stepStarted = -1;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.add(new Step(check, 0, true));
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        steps.add(new Step(() -> {
        }, ticks, false));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(new Step(action, 0, false));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step(helper::succeed, 0, false));
    }

    /** Runs as many steps as are due this tick. */
    void tick(long tick) {
        while (current < steps.size()) {
            Step step = steps.get(current);
            if (stepStarted < 0) stepStarted = tick;
            if (tick - stepStarted < step.delay) return;
            if (step.waiting) {
                try {
                    step.action.run();
                } catch (GameTestAssertException notYet) {
                    helper.lastNotYet = notYet;
                    return;
                }
            } else {
                step.action.run();
            }
            current++;
            stepStarted = -1;
        }
    }

    private record Step(Runnable action, int delay, boolean waiting) {
    }
}
