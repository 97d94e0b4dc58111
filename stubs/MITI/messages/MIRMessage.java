// Stand-in for the SDK that the library is written against: a message that writes its text and arguments to a log.
package MITI.messages;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MIRMessage {
	private static final Logger imvDefaultLog = Logger.getLogger("MITI");
	private final Level imvLevel;
	private final String imvText;

	/** The text takes the arguments as String.format does. */
	public MIRMessage(Level level, String text) {
		imvLevel = level;
		imvText = text;
	}

	public void log(Object... args) {
		log(imvDefaultLog, args);
	}

	/** A last argument that is an exception is logged with the message. */
	public void log(Logger log, Object... args) {
		Object lcLast = args.length > 0 ? args[args.length - 1] : null;
		log.log(imvLevel, String.format(imvText, args), lcLast instanceof Throwable ? (Throwable) lcLast : null);
	}

	public void log(Throwable exception, Object... args) {
		imvDefaultLog.log(imvLevel, String.format(imvText, args), exception);
	}
}
