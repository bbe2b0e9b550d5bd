package com.garnetor.soap;

/**
 * Implement this interface to call back to GenericAdapters when
 * you want your instance to be removed from the list of activated
 * objects and later to be re-activated.
 */
public interface Unregisterer {
	/**
	 * Remove this instance from the registry
	 */
	public void unregister(Object instance);
}
