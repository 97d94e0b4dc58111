// Stand-in for the SDK that the library is written against: a function call in a parsed expression.
package MITI.sdk;

import java.util.List;

/** The function's name as written and its parts; its arguments are its expression nodes, in order. */
public class MIROperationNode extends MIRExpressionNode {
	private final List<MIRElementNamePart> imvNameParts;

	public MIROperationNode(String name, List<MIRElementNamePart> nameParts) {
		setName(name);
		setOriginalText(name);
		imvNameParts = nameParts;
	}

	public List<MIRElementNamePart> getElementNamePartByPosition() {
		return imvNameParts;
	}
}
