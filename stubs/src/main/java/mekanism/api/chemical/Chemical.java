// Stand-in for Mekanism's Chemical; the real class ships with Mekanism's API.
package mekanism.api.chemical;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A gas or other chemical: its name, colour, sprite and whether it is a gas. */
public class Chemical {
    private final Component name;
    private final int tint;
    private final Identifier icon;
    private final boolean gaseous;

    public Chemical(Component name, int tint, Identifier icon, boolean gaseous) {
        this.name = name;
        this.tint = tint;
        this.icon = icon;
        this.gaseous = gaseous;
    }

    public Component getTextComponent() {
        return name;
    }

    /** ARGB colour. */
    public int getTint() {
        return tint;
    }

    public Identifier getIcon() {
        return icon;
    }

    public boolean isGaseous() {
        return gaseous;
    }
}
