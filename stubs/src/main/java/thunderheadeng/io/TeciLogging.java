// Replacement for the outside framework's thunderheadeng.io.TeciLogging, holding only the members the program calls.
package thunderheadeng.io;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs errors. */
public class TeciLogging {
	private TeciLogging() {
	}

	/** Logs t as an error, with its stack trace. */
	public static void log(Logger logger, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}

	/** Logs msg as an error, with t's stack trace. */
	public static void log(Logger logger, String msg, Throwable t) {
		logger.log(Level.SEVERE, msg, t);
	}
}
