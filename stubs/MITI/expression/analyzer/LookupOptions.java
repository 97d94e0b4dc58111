// Stand-in for the SDK that the library is written against: what a name lookup asks for.
package MITI.expression.analyzer;

import MITI.sdk.MIRElementNode;

/** The name to look up, its quoting, its position (from 1) and whether it goes by position or stands for "*". */
public class LookupOptions {
	private final MIRElementNode imvNode;
	private final String imvName;
	private final boolean imvQuoted;
	private final int imvPosition;
	private final boolean imvPositionBased;
	private final boolean imvStar;

	/** Looks up the node's last name part, at no position. */
	public LookupOptions(MIRElementNode node, boolean positionBased) {
		this(node, MIRExpressionAnalyzer.last(node).getName(), MIRExpressionAnalyzer.last(node).getQuoted(), 0, positionBased, false);
	}

	/** The node may be null for a destination lookup by name or position. */
	public LookupOptions(MIRElementNode node, String name, boolean quoted, int position, boolean positionBased, boolean star) {
		imvNode = node;
		imvName = name;
		imvQuoted = quoted;
		imvPosition = position;
		imvPositionBased = positionBased;
		imvStar = star;
	}

	public MIRElementNode getNode() {
		return imvNode;
	}

	public String getName() {
		return imvName;
	}

	public boolean isQuoted() {
		return imvQuoted;
	}

	public int getPosition() {
		return imvPosition;
	}

	public boolean isPositionBased() {
		return imvPositionBased;
	}

	public boolean hasStar() {
		return imvStar;
	}
}
