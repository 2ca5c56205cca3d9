// Stand-in for Minecraft's StructurePoolElement; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

/** One element of a jigsaw pool. */
public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** The box the element covers when placed at {@code pos} turned by {@code rotation}. */
    public abstract net.minecraft.world.level.levelgen.structure.BoundingBox getBoundingBox(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Rotation rotation);

    /** An element that is one template, given its id and (later) its projection. */
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String template) {
        return projection -> new SinglePoolElement(net.minecraft.resources.Identifier.parse(template), projection);
    }
}
