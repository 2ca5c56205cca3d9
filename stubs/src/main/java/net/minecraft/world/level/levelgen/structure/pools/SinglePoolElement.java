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

    /** The template's box; a template with no file counts as empty. */
    @Override
    public net.minecraft.world.level.levelgen.structure.BoundingBox getBoundingBox(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Rotation rotation) {
        return templates.getOrCreate(template).getBoundingBox(
                new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings().setRotation(rotation), pos);
    }
}
