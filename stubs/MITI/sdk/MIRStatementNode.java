// Stand-in for the SDK that the library is written against: one statement of an expression.
package MITI.sdk;

import java.util.SortedSet;
import java.util.TreeSet;

public class MIRStatementNode extends MIRExpressionNode {
	private final TreeSet<MIRExpressionNode> imvReferencedNodes = new TreeSet<>();

	public void addReferencedExpressionNode(MIRExpressionNode node) {
		link(imvReferencedNodes, node);
	}

	public SortedSet getReferencedExpressionNodes() {
		return imvReferencedNodes;
	}

	public int getReferencedExpressionNodeCount() {
		return imvReferencedNodes.size();
	}
}
