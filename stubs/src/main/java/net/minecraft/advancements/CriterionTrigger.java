// Stand-in for Minecraft's CriterionTrigger; the real interface ships with the game.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import net.minecraft.server.PlayerAdvancements;

/** A kind of advancement criterion: players' advancements listen to it and are granted when it fires. */
public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener);

    void removePlayerListener(PlayerAdvancements advancements, Listener<T> listener);

    void removePlayerListeners(PlayerAdvancements advancements);

    Codec<T> codec();

    /** One advancement criterion waiting for the trigger: granted when its conditions match. */
    record Listener<T extends CriterionTriggerInstance>(T trigger, String advancement, String criterion) {
        public void run(PlayerAdvancements advancements) {
            advancements.award(advancement, criterion);
        }
    }
}
