// Stand-in for Mekanism's Action; the real enum ships with Mekanism's API.
package mekanism.api;

/** Whether a transfer only reports what it would move or really moves it. */
public enum Action {
    EXECUTE,
    SIMULATE
}
