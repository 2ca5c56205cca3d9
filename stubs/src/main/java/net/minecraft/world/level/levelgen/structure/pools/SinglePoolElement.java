// Stand-in for Minecraft's SinglePoolElement; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

/** A pool element made of one template. */
public class SinglePoolElement extends StructurePoolElement {
    private final Identifier template;

    public SinglePoolElement(Identifier template, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    public Identifier getTemplateLocation() {
        return template;
    }
}
