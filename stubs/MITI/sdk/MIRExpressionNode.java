// Stand-in for the SDK that the library is written against: a node of a parsed expression.
package MITI.sdk;

import java.util.ArrayList;
import java.util.List;

/** Its text as written and its child nodes in order (the arguments of a function call). */
public class MIRExpressionNode extends MIRObject {
	private final List<MIRExpressionNode> imvExpressionNodes = new ArrayList<>();
	private String imvOriginalText = "";

	public String getOriginalText() {
		return imvOriginalText;
	}

	public void setOriginalText(String text) {
		imvOriginalText = text;
	}

	/** Appends a child; this node becomes its owner. */
	public void addExpressionNode(MIRExpressionNode node) {
		own(imvExpressionNodes, node);
	}

	public List<MIRExpressionNode> getExpressionNodeByPosition() {
		return imvExpressionNodes;
	}

	public int getExpressionNodeCount() {
		return imvExpressionNodes.size();
	}
}
