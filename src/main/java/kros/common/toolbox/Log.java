package kros.common.toolbox;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

// named loggers writing to the console
public class Log {
	static {
		// Runs once, at class load, and adds a console appender to the root logger.
		BasicConfigurator.configure();
	}

	// writes the message at INFO and returns the logger
	public static Logger log(String name, String message) {
		Logger logger = Logger.getLogger(name);
		logger.info(message);
		return logger;
	}
}
