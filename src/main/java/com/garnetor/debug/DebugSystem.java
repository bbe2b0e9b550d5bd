package com.garnetor.debug;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.Loader;

/**
 * Sets up log4j for the tools, the stubs and the servlet.
 */
public class DebugSystem {

	private static boolean configured = false;

	private DebugSystem() {}

	/**
	 * Sends log lines of level WARN and above to standard error, so
	 * that standard output stays clean. Only the first call does
	 * anything, and log4j is left alone when it is configured the usual
	 * way: by the log4j.configuration system property, by a
	 * log4j.properties or log4j.xml resource, or by appenders already
	 * on the root logger.
	 */
	public static synchronized void configure() {
		if (configured)
			return;
		configured = true;
		if (System.getProperty("log4j.configuration") != null
				|| Loader.getResource("log4j.properties") != null
				|| Loader.getResource("log4j.xml") != null)
			return;
		Logger root = Logger.getRootLogger();
		if (root.getAllAppenders().hasMoreElements())
			return;
		root.addAppender(new ConsoleAppender(new PatternLayout("%-5p [%c] %m%n"), ConsoleAppender.SYSTEM_ERR));
		root.setLevel(Level.WARN);
	}
}
