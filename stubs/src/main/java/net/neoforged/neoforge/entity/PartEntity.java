// Stand-in for NeoForge's PartEntity; the real class ships with NeoForge.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** One piece of a multipart entity: its own hitbox, never saved, owned by the parent. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    protected PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
