// Stand-in for the SDK that the library is written against: a literal in a parsed expression.
package MITI.sdk;

public class MIRConstantNode extends MIRExpressionNode {
	/** The literal as written, quotes included. */
	public MIRConstantNode(String text) {
		setName(text);
		setOriginalText(text);
	}
}
