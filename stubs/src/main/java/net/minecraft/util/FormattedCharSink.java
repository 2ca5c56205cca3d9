// Stand-in for Minecraft's FormattedCharSink (receives styled characters one by one); the real class ships with the game.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point; false stops the walk. */
    boolean accept(int position, Style style, int codePoint);
}
