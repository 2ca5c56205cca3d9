// Stand-in for NeoForge's FluidType; the real class ships with NeoForge.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

/** The physical properties and name of a fluid. */
public class FluidType {
    /** One bucket, in mB. */
    public static final int BUCKET_VOLUME = 1000;

    private final String descriptionId;
    private final int lightLevel;
    /**
     * Density and viscosity have no getters in this stub; NeoForge has getDensity and
     * getViscosity. Here density is read only by isLighterThanAir, and viscosity is never read.
     */
    private final int density;
    private final int temperature;
    private final int viscosity;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public String getDescriptionId(FluidStack stack) {
        return getDescriptionId();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getDescription(FluidStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public int getLightLevel(FluidStack stack) {
        return getLightLevel();
    }

    public int getTemperature() {
        return temperature;
    }

    /** Gases have negative density. */
    public boolean isLighterThanAir() {
        return density <= 0;
    }

    @Override
    public String toString() {
        return "FluidType[" + descriptionId + "]";
    }

    /** Builder of a fluid type's properties. */
    public static final class Properties {
        private String descriptionId = "fluid_type.minecraft.empty";
        private int lightLevel;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }
    }
}
