package com.vallenex.android.interfaces;

/**
 * An app-wide single instance, registered with ItvFusionApp under {@link #hashClass()}.
 */
public interface Singleton {
	/**
	 * The registry key this instance is stored and looked up under.
	 */
	Class<? extends Singleton> hashClass();

	/**
	 * Frees what the instance holds; called when it is released from the registry.
	 */
	void cleanup();
}
