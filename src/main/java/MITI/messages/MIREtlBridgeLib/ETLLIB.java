/*
 * Holds the ETL bridge library's message constants, each a java.util.logging level paired with a
 * format text whose %s placeholders the caller fills in order.
 */
package MITI.messages.MIREtlBridgeLib;

import MITI.messages.MIRMessage;

import java.util.logging.Level;

/**
 * Messages of the ETL bridge library.
 */
public class ETLLIB {
	public static final MIRMessage ERR_ENCOUNTERED_EXCEPTION = new MIRMessage(Level.SEVERE, "Encountered an exception: %s");
	public static final MIRMessage MSG_ORIGINAL_EXPRESSION_TEXT = new MIRMessage(Level.INFO, "Original expression text: %s");
	public static final MIRMessage WRN_CLASSIFIER_NAME_EMPTY = new MIRMessage(Level.WARNING, "Empty data set name in %s, expression: %s");
	/**
	 * Takes the file first, then the failure text.
	 */
	public static final MIRMessage WRN_FAILED_READ_PARAMETER_FILE = new MIRMessage(Level.WARNING, "Failed to read the parameter file %s: %s");
	/**
	 * Takes two values: the transformation first, then the text of the extra statement.
	 */
	public static final MIRMessage WRN_MULTISTATEMENT_QUERY = new MIRMessage(Level.WARNING, "Transformation %s holds several statements; one more statement: %s");
	public static final MIRMessage WRN_UNSUPPORTED_SOURCE_COLUMN = new MIRMessage(Level.WARNING, "Unsupported source column '%s' in %s");
}
