// Stand-in for Minecraft's MobEffect; the real class ships with the game.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import org.jspecify.annotations.Nullable;

/** A status effect kind. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final boolean instant;
    private final @Nullable String descriptionId;
    /** The modifiers the effect puts on while it lasts, by attribute, each amount given for one level. */
    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this(category, color, false, null);
    }

    MobEffect(MobEffectCategory category, int color, boolean instant, @Nullable String descriptionId) {
        this.category = category;
        this.color = color;
        this.instant = instant;
        this.descriptionId = descriptionId;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public boolean isInstantenous() {
        return instant;
    }

    public String getDescriptionId() {
        return descriptionId != null ? descriptionId : "effect.unregistered";
    }

    /** Runs each tick the effect is due; false removes the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    public void applyInstantenousEffect(ServerLevel level, @Nullable Entity source, @Nullable Entity cause,
            LivingEntity entity, int amplifier, double scale) {
        applyEffectTick(level, entity, amplifier);
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /** Adds a modifier that the effect puts on while it lasts; its amount grows with the level (amplifier + 1). */
    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount,
            AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    /** Puts the effect's modifiers on the entity's attributes at the given amplifier (replacing its older ones). */
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        attributeModifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance == null) return;
            instance.removeModifier(modifier.id());
            instance.addTransientModifier(new AttributeModifier(modifier.id(), modifier.amount() * (amplifier + 1),
                    modifier.operation()));
        });
    }

    /** Takes the effect's modifiers off the entity's attributes again. */
    public void removeAttributeModifiers(AttributeMap attributes) {
        attributeModifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance != null) instance.removeModifier(modifier.id());
        });
    }
}
