package com.garnetor.soap.ia;

import com.garnetor.soap.Unregisterer;

/**
 * Implement this interface to call back to GenericAdapters when
 * you want your instance to be removed from the list of activated
 * objects and later to be re-activated.
 */ 
public interface ReflectionReferencedInterface {
	/**
	 * Just a callback - the instance is given a pointer to the
	 * Adaptor, the instance can later remove itself from the
	 * registry. Instance has to implement and call
	 * <p><code>
	 * 	 Unregisterer.unregister(this);
	 * </code>
	 * <p>
	 */
	public void setUnregisterer(Unregisterer unregisterer);
}
