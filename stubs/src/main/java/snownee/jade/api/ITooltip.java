// Stand-in for Jade's ITooltip; the real interface ships with Jade.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

/** The lines of a Jade tooltip. */
public interface ITooltip {
    void add(Component line);
}
