// Stand-in for Mekanism's basic chemical tank block and its block entity; the real ones ship with Mekanism.
package mekanism.standin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** A block holding one {@link ChemicalTank}, reachable from every side through the chemical handler capability. */
public final class ChemicalTankBlock extends BaseEntityBlock {
    public ChemicalTankBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<ChemicalTankBlock> codec() {
        return simpleCodec(ChemicalTankBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    /** The tank's block entity: saves what it holds, and takes it over from the item it was placed from. */
    public static final class Entity extends BlockEntity {
        private ChemicalTank.@Nullable Stored stored;
        final ChemicalTank tank = new ChemicalTank() {
            @Override
            protected ChemicalTank.@Nullable Stored stored() {
                return stored;
            }

            @Override
            protected void store(ChemicalTank.@Nullable Stored now) {
                stored = now;
                setChanged();
            }
        };

        public Entity(BlockPos pos, BlockState state) {
            super(MekanismStandIn.TANK_ENTITY.get(), pos, state);
        }

        @Override
        protected void loadAdditional(ValueInput input) {
            stored = input.read("chemical", ChemicalTank.Stored.CODEC).orElse(null);
        }

        @Override
        protected void saveAdditional(ValueOutput output) {
            output.storeNullable("chemical", ChemicalTank.Stored.CODEC, stored);
        }

        @Override
        protected void applyImplicitComponents(DataComponentGetter components) {
            stored = components.get(MekanismStandIn.STORED.get());
        }
    }
}
