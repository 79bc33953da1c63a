package fr.zalvilio.atlas.registry;

public final class AtlasBlocks {
	private AtlasBlocks() {
	}

	// Atlas adds no block yet; the mod start calls this so later blocks register in one place.
	public static void initialize() {
	}
}
