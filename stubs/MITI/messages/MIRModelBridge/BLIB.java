// Stand-in for the SDK that the library is written against: the bridges' common messages.
package MITI.messages.MIRModelBridge;

import MITI.messages.MIRMessage;

import java.util.logging.Level;

public class BLIB {
	public static final MIRMessage DBG_DEBUG = new MIRMessage(Level.FINE, "%s");
}
