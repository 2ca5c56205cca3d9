// Stand-in for Minecraft's PipeBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A block with one connection property per side. */
public abstract class PipeBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = makeMap();

    /**
     * Takes only the properties, unlike Minecraft's constructor, which also takes a size and
     * builds each connection state's shape from it; no such shapes are built here.
     */
    protected PipeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends PipeBlock> codec();

    private static Map<Direction, BooleanProperty> makeMap() {
        Map<Direction, BooleanProperty> map = new EnumMap<>(Direction.class);
        map.put(Direction.NORTH, NORTH);
        map.put(Direction.EAST, EAST);
        map.put(Direction.SOUTH, SOUTH);
        map.put(Direction.WEST, WEST);
        map.put(Direction.UP, UP);
        map.put(Direction.DOWN, DOWN);
        return java.util.Collections.unmodifiableMap(map);
    }
}
