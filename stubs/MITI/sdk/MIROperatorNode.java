// Stand-in for the SDK that the library is written against: an operator ("=", "+", "AND" ...) in a parsed expression.
package MITI.sdk;

/** Its operands are also its expression nodes, left before right; a unary operator has only a right one. */
public class MIROperatorNode extends MIRExpressionNode {
	private final MIRExpressionNode imvLeft;
	private final MIRExpressionNode imvRight;

	public MIROperatorNode(String operator, MIRExpressionNode left, MIRExpressionNode right) {
		setName(operator);
		setOriginalText(operator);
		imvLeft = left;
		imvRight = right;
		for (MIRExpressionNode lcOperand : new MIRExpressionNode[] { left, right })
			if (lcOperand != null)
				addExpressionNode(lcOperand);
	}

	public MIRExpressionNode getLeftExpressionNode() {
		return imvLeft;
	}

	public MIRExpressionNode getRightExpressionNode() {
		return imvRight;
	}
}
