/*
 * Describes one remote screen: the name and identifier it announced, the communicator class that
 * reaches it, its icon, and a map of its capabilities. Subclasses fix the icon and capabilities in
 * their constructors. StbManager finds devices by identifier and by communicator class, and
 * filters them with hasCapability when choosing which screens can take an action.
 */
package com.vallenex.android.multiscreen;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * A screen reached through a communicator. Each device type sets the capabilities it offers and
 * its action-bar icon.
 */
public class ItvScreenDevice {

	public static enum ItvScreenCapability {
		PUSH, PULL, REMOTE, TRANSCODING
	}

	private String name;
	private Object identifier;
	private Class<? extends AbsMSECommunicator> communicator;
	private final int actionBarIconRes;

	/**
	 * Each capability with what describes it: a Transcode for TRANSCODING, else the capability.
	 */
	protected final Map<ItvScreenCapability, Object> capabilities = new EnumMap<ItvScreenCapability, Object>(ItvScreenCapability.class);

	/**
	 * Each listed capability maps to itself unless a subclass replaces the value afterwards, as
	 * the set-top box does for TRANSCODING. A capability listed twice simply overwrites its own
	 * entry.
	 */
	protected ItvScreenDevice(int actionBarIconRes, ItvScreenCapability... capabilities) {
		this.actionBarIconRes = actionBarIconRes;
		for (ItvScreenCapability capability : capabilities) {
			this.capabilities.put(capability, capability);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Object identifier) {
		this.identifier = identifier;
	}

	public Class<? extends AbsMSECommunicator> getCommunicator() {
		return communicator;
	}

	public void setCommunicator(Class<? extends AbsMSECommunicator> communicator) {
		this.communicator = communicator;
	}

	public ItvScreenCapability[] getCapability() {
		// EnumMap keys come out in declaration order, so a set-top box gives PUSH, PULL, REMOTE,
		// TRANSCODING. Each call builds a new array.
		return capabilities.keySet().toArray(new ItvScreenCapability[0]);
	}

	/**
	 * Goes through {@link #getCapability()}, so a device that overrides it offers only what it lists.
	 */
	public boolean hasCapability(ItvScreenCapability capability) {
		return Arrays.asList(getCapability()).contains(capability);
	}

	/**
	 * @return what describes the capability, null when the device does not offer it
	 */
	public Object getCapability(ItvScreenCapability capability) {
		// For the set-top box, getCapability(TRANSCODING) returns its Transcode object.
		return hasCapability(capability) ? capabilities.get(capability) : null;
	}

	public int getActionBarIconRes() {
		return actionBarIconRes;
	}

	/**
	 * Whether this is the screen the app runs on.
	 */
	public boolean isLocal() {
		return false;
	}

	/**
	 * Whether the device takes the JSON commands of StbManager; all screens reached through a
	 * communicator do.
	 */
	public boolean supportsJSON() {
		return true;
	}
}
