// Stand-in for WTHIT's ITooltip; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

import net.minecraft.network.chat.Component;

/** The lines of a WTHIT tooltip. */
public interface ITooltip {
    void addLine(Component line);
}
