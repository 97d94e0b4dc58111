// Stand-in for the SDK that the library is written against: a named context that holds parameter definitions and child contexts.
package MITI.sdk;

import java.util.TreeSet;

public class MIRNamedParameterContext extends MIRParameterContext {
	private final TreeSet<MIRNamedParameterContext> imvChildContexts = new TreeSet<>();
	private final TreeSet<MIRParameterDefinition> imvDefinitions = new TreeSet<>();

	public void addChildParameterContext(MIRNamedParameterContext context) {
		own(imvChildContexts, context);
	}

	public MIRNamedParameterContext getChildParameterContext(String name) {
		return find(imvChildContexts, name);
	}

	public void addParameterDefinition(MIRParameterDefinition definition) {
		own(imvDefinitions, definition);
	}

	public MIRParameterDefinition getParameterDefinition(String name) {
		return find(imvDefinitions, name);
	}
}
