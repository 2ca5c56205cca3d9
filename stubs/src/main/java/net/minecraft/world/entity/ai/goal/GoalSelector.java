// Stand-in for Minecraft's GoalSelector; the real class ships with the game.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Picks which goals run each tick: by priority, with one goal per flag. */
public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    /**
     * Nothing in this stub ever adds to this set, so no flag is ever disabled here.
     */
    private final Set<Goal.Flag> disabledFlags = java.util.EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
        // Goals are kept sorted by priority; the game keeps them in insertion order instead, so
        // start order can differ.
        availableGoals.sort(java.util.Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        // A fresh copy is returned here, where the game hands back its live set.
        return new java.util.LinkedHashSet<>(availableGoals);
    }

    /** Stops goals that should stop, starts goals that may start, then ticks the running ones. */
    public void tick() {
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.isRunning() && (usesDisabled(wrapped) || !wrapped.canContinueToUse())) {
                wrapped.stop();
                wrapped.getFlags().forEach(flag -> lockedFlags.remove(flag, wrapped));
            }
        }
        for (WrappedGoal wrapped : availableGoals) {
            if (!wrapped.isRunning() && !usesDisabled(wrapped) && canReplaceAll(wrapped) && wrapped.canUse()) {
                for (Goal.Flag flag : wrapped.getFlags()) {
                    WrappedGoal old = lockedFlags.get(flag);
                    if (old != null && old != wrapped) {
                        old.stop();
                        old.getFlags().forEach(f -> lockedFlags.remove(f, old));
                    }
                    lockedFlags.put(flag, wrapped);
                }
                wrapped.start();
            }
        }
        for (WrappedGoal wrapped : availableGoals) if (wrapped.isRunning()) wrapped.tick();
    }

    private boolean usesDisabled(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) if (disabledFlags.contains(flag)) return true;
        return false;
    }

    private boolean canReplaceAll(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }
}
