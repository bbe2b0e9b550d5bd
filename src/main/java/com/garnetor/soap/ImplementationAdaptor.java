package com.garnetor.soap;

/**
 * This interface describes an implementation adaptor for the
 * Generic Adaptor. The generic adaptor instantiates one implementation
 * adaptor per class, activates it for each configured address, and
 * passes demarshalled methods to it for processing.
 */
public interface ImplementationAdaptor extends Unregisterer {

    /**
     * Sets the generic adaptor this implementation adaptor belongs to.
     */
    public void setGA(GenericAdaptor ga);

    /**
     * Returns the interface info for the given instance if this adaptor
     * handles it, or <code>null</code> otherwise.
     */
    public GenericAdaptor.StringPair adaptsObject(Object instance, GenericAdaptor.StringPair result) throws AdaptorException;

    /**
     * The GenericAdaptor calls this method on an IA when the IA corresponds
     * to a configured service. The IA can then test the configuration String,
     * and/or allocate resources for this address. The address string is IA-dependent.
     * The IA should throw an exception when the address string is invalid.
     */
    public void activateAddress(String address, String interf) throws AdaptorException;

    /**
     * This method asks the implementation to give it an instance to process a
     * request which comes at the address specified by the String.
     * @param address The address this request comes from.
     */
    public Object getTargetInstance(String address);

    /**
     * This method processes a ready-to-use method on the IA side.
     */
    public void handleRequest(Method m, String address) throws Exception;
}
