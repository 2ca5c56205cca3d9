// Stand-in for Minecraft's StructureTemplate; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.TagValueInput;

import org.jspecify.annotations.Nullable;

/** A saved box of blocks (the structure file format: size, palette, blocks) that can be placed in a level. */
public class StructureTemplate {
    private Vec3i size = Vec3i.ZERO;
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    public Vec3i getSize() {
        return size;
    }

    /** Reads a template from its saved tag. */
    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        // Only the single "palette" list is read; the game's template also accepts a "palettes"
        // list of alternatives and loads the "entities" list, both of which this stub ignores.
        ListTag paletteTag = tag.getListOrEmpty("palette");
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(blockLookup, paletteTag.getCompoundOrEmpty(i)));
        }
        ListTag blockTags = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blockTags.size(); i++) {
            CompoundTag entry = blockTags.getCompoundOrEmpty(i);
            ListTag posTag = entry.getListOrEmpty("pos");
            BlockPos pos = new BlockPos(posTag.getIntOr(0, 0), posTag.getIntOr(1, 0), posTag.getIntOr(2, 0));
            int state = entry.getIntOr("state", 0);
            if (state < palette.size()) {
                blocks.add(new StructureBlockInfo(pos, palette.get(state), entry.getCompound("nbt").orElse(null)));
            }
        }
    }

    /** The template's blocks of one kind, at their placed positions. */
    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                out.add(placed(info, origin, settings));
            }
        }
        return out;
    }

    /** The box the template covers when placed at {@code origin} with the settings. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos far = transform(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1), settings.getMirror(),
                settings.getRotation(), BlockPos.ZERO);
        return BoundingBox.fromCorners(origin, origin.offset(far));
    }

    /**
     * Places the blocks (through the settings' processors) and loads their block-entity data.
     * Returns false for an empty template.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot,
            StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        for (StructureBlockInfo raw : blocks) {
            StructureBlockInfo info = placed(raw, origin, settings);
            // Processors here see only the transformed block; the game's processors also get the
            // level, the unplaced block and the pivot argument, which this stub never uses.
            for (StructureProcessor processor : settings.getProcessors()) {
                info = info == null ? null : processor.process(info);
            }
            if (info == null || settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(info.pos())) {
                continue;
            }
            // Blocks are set directly; the game's template also handles fluids and waterlogging,
            // places entities and updates neighbouring block shapes, none of which happens here.
            level.setBlock(info.pos(), info.state(), flags);
            BlockEntity be = level.getBlockEntity(info.pos());
            if (be != null && info.nbt() != null) {
                be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), info.nbt()));
            }
        }
        return true;
    }

    private static StructureBlockInfo placed(StructureBlockInfo info, BlockPos origin, StructurePlaceSettings settings) {
        BlockPos pos = origin.offset(transform(info.pos(), settings.getMirror(), settings.getRotation(), BlockPos.ZERO));
        BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
        return new StructureBlockInfo(pos, state, info.nbt());
    }

    /** Mirrors, then rotates a template position about {@code pivot}. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    /** One block of a template: position, state and block-entity data. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }
}
