// Stand-in for Mekanism's IQIOComponent; the real interface ships with Mekanism's API.
package mekanism.api.inventory.qio;

import org.jspecify.annotations.Nullable;

/** A block entity on a QIO network. */
public interface IQIOComponent {
    /** The network it is tuned to, or null for none. */
    @Nullable IQIOFrequency getQIOFrequency();
}
