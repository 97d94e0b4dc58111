// Stand-in for the SDK that the library is written against: a parameter definition with its value.
package MITI.sdk;

public class MIRParameterDefinition extends MIRElement {
	private String imvValue = "";

	public String getValue() {
		return imvValue;
	}

	public void setValue(String value) {
		imvValue = value;
	}

	/** The innermost context that holds the definition, or null under the model. */
	public MIRParameterContext getParameterContext() {
		return getParent() instanceof MIRParameterContext ? (MIRParameterContext) getParent() : null;
	}
}
