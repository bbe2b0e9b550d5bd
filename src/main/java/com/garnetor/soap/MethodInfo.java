package com.garnetor.soap;

/**
 * Class used to store all basic important methodInfo about a method
 * and used to pass it to Method constructor.
 */
class MethodInfo
{
    /**
     * Package-access holder that Method reads directly. The addresses array is stored as given.
     */
    String[] addresses;
    CrunchedSchema schema;
    String soapAction;
    String portName;
    String methodName;

    MethodInfo(String methodName, String portName, String[] addresses, String soapAction,
	       CrunchedSchema schema)
    {
	this.addresses = addresses;
	this.schema = schema;
	this.soapAction = soapAction;
	this.portName = portName;
	this.methodName = methodName;
    }
}
