// Stand-in for Mekanism's ISecurityObject; the real interface ships with Mekanism's API.
package mekanism.api.security;

/** Something with an owner and a security mode. */
public interface ISecurityObject {
    SecurityMode getSecurityMode();
}
