// Stand-in for Mekanism's ISecurityUtils; the real interface ships with Mekanism's API.
package mekanism.api.security;

/** Security rules. */
public interface ISecurityUtils {
    /** Here the effective mode is the object's own; no server-wide override exists. */
    ISecurityUtils INSTANCE = (object, isClient) -> object.getSecurityMode();

    SecurityMode getEffectiveSecurityMode(ISecurityObject object, boolean isClient);
}
