// Stand-in for the SDK that the library is written against: a context of parameter definitions.
package MITI.sdk;

public class MIRParameterContext extends MIRElement {
	public MIRParameterContext getParentParameterContext() {
		return getParent() instanceof MIRParameterContext ? (MIRParameterContext) getParent() : null;
	}
}
