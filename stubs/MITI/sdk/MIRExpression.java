// Stand-in for the SDK that the library is written against: the parsed expression of a classifier map or feature map.
package MITI.sdk;

import java.util.SortedSet;
import java.util.TreeSet;

/** Its statement nodes, one a statement; the top node of each statement has the expression as its parent. */
public class MIRExpression extends MIRObject {
	private final TreeSet<MIRStatementNode> imvStatementNodes = new TreeSet<>();

	public void addStatementNode(MIRStatementNode node) {
		own(imvStatementNodes, node);
	}

	/** Makes the expression the owner of a statement's top node. */
	public void addExpressionNode(MIRExpressionNode node) {
		adopt(node);
	}

	public SortedSet getStatementNodes() {
		return imvStatementNodes;
	}

	public int getStatementNodeCount() {
		return imvStatementNodes.size();
	}

	public MIRClassifierMap getClassifierMap() {
		return getParent() instanceof MIRClassifierMap ? (MIRClassifierMap) getParent() : null;
	}
}
