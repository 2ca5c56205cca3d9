// Stand-in for Mekanism's SecurityMode; the real enum ships with Mekanism's API.
package mekanism.api.security;

/** Who may use a secured block. */
public enum SecurityMode {
    PUBLIC,
    PRIVATE,
    TRUSTED
}
