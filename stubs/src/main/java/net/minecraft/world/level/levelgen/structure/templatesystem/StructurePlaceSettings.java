// Stand-in for Minecraft's StructurePlaceSettings; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** How a template is placed: its rotation, mirror and processors. */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    private final List<StructureProcessor> processors = new ArrayList<>();
    private net.minecraft.world.level.levelgen.structure.@org.jspecify.annotations.Nullable BoundingBox boundingBox;

    /** Limits placement to the box (one chunk's part of a structure piece). */
    public StructurePlaceSettings setBoundingBox(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        this.boundingBox = box;
        return this;
    }

    public net.minecraft.world.level.levelgen.structure.@org.jspecify.annotations.Nullable BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public StructurePlaceSettings addProcessor(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    public List<StructureProcessor> getProcessors() {
        return processors;
    }
}
