package com.garnetor.soap;

import com.garnetor.debug.DebugSystem;

import java.util.Hashtable;

import org.apache.log4j.Category;

/**  Base class for SOAP stubs. */
public abstract class SOAPStub {
    static {
	// Runs once, when the class loads, before any stub logs.
	DebugSystem.configure();
    }

    private static Category debug = Category.getInstance("SOAP.Stub");

    /** URL of remote SOAP endpoint. */
    protected String address = null;
    protected String soapAction = null;
    public boolean useBuiltinAddresses = true;
    public String getAddress() 
    {
	return address;
    }

	/**
	 * Each thread gets its own call context map, starting as an empty Hashtable.
	 */
	private static ThreadLocal contextHashtable = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new Hashtable();
		}
	};

	protected ThreadLocal savedMap = new ThreadLocal();

	/**
	 * Switches to the stub's own call context, saving the caller's one
	 * until _restoreCallContext is invoked.
	 */
	protected void _switchCallContext()
	{
		// The guard makes nested switches no-ops, so only the outermost caller context is saved.
		if (savedMap.get() == null)
		{
			savedMap.set(CallContext.get());
			CallContext.set((Hashtable) contextHashtable.get());
		}
	}

	protected void _restoreCallContext()
	{
		if (savedMap.get() != null)
		{
			// The stub's context is stored back per thread, so values set during a call remain for
			// that thread's next call.
			contextHashtable.set(CallContext.get());
			CallContext.set((Hashtable) savedMap.get());
		}
		savedMap.set(null);
	}

	public void setCallContext(Hashtable map)
	{
		contextHashtable.set(map);
	}

	public Hashtable getCallContext()
	{
		return (Hashtable) contextHashtable.get();
	}

	public void setAddress(String addr)
	{
		address = addr;
	}

	public String getSOAPAction()
	{
		return soapAction;
	}
	
	public void setSOAPAction(String action)
	{
		soapAction = action;
	}

	/**
	 * Wraps a value so that it can be passed as an in/out parameter.
	 *
	 * @param obj in value
	 * @return wrapper holding the value
	 */
	public static final Wrapper wrap (Object obj) {
	    return new Wrapper(obj);
	}

	public static final class Wrapper
	{
	    public Object val;

	    public Wrapper (Object obj) {
		val = obj;
	    }

	    public void set (Object obj) {
		val = obj;
	    }
	}

	public abstract String getID();
	
	private static Hashtable childrenRegistry = new Hashtable();
	private static Hashtable activeChildrenRegistry = new Hashtable();
	
	// stubs are cached by interface ID, address and SOAP action
	public static SOAPStub getStub(String interfaceID, final String address, String soapAction)
		throws AdaptorException
	{	
		debug.debug("action: "+soapAction);
		// Example: interface "A", address "u" and a null action give the key "A*u*null". Stubs
		// with the same key are shared.
		String activeChildID = interfaceID + "*" + address + "*" + soapAction;

		// The check and the put are separate steps. Two threads can each build a stub, and the
		// later put wins.
		if ( activeChildrenRegistry.containsKey(activeChildID))
		{
			return (SOAPStub) activeChildrenRegistry.get(activeChildID);
		}
		Class stubClass = (Class)childrenRegistry.get(interfaceID);
		SOAPStub newStub = (SOAPStub)
			QualifiedValue.createInstance(stubClass);

		newStub.setAddress(address);
		debug.debug("setting action");
		newStub.setSOAPAction(soapAction);
		
		activeChildrenRegistry.put( activeChildID, newStub );

		return newStub;
	}
	
	/**
	 * A later registration replaces an earlier one. Stubs already cached keep their class.
	 */
	protected static void registerStub(String interfaceID, Class clazz)
	{
		childrenRegistry.put(interfaceID, clazz);
	}
}
