package fr.zalvilio.atlas;

import fr.zalvilio.atlas.registry.AtlasBlocks;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AtlasMod implements ModInitializer {
	public static final String MOD_ID = "atlas";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Builds identifiers in this mod's namespace; id("atlas") gives atlas:atlas, which the key
	 * category uses.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	@Override
	public void onInitialize() {
		AtlasBlocks.initialize();
		LOGGER.info("Atlas charge pour Minecraft 26.1.2.");
	}
}
