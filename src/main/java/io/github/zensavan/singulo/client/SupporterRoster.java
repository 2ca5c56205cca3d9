/*
 * Loads the supporter credit catalog from the supporters.json resource through the client resource
 * manager, closing the reader afterwards.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.supporter.SupporterCredits;

import java.io.Reader;

import net.minecraft.client.Minecraft;

final class SupporterRoster {

    private SupporterRoster() {}

    static SupporterCredits.Catalog load() {
        try (
            Reader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(Singulo.id("supporters.json"))
        ) {
            return SupporterCredits.read(reader);
        } catch (Exception exception) {
            Singulo.LOGGER.error("Could not read the supporter credit roster", exception);
            return SupporterCredits.EMPTY;
        }
    }
}
