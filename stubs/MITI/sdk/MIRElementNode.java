// Stand-in for the SDK that the library is written against: a name in a parsed expression.
package MITI.sdk;

import java.util.List;

/** The name as written, its parts, and what it denotes: 75 a table, 77 a column, 209 a file, 24 anything else. */
public class MIRElementNode extends MIRExpressionNode {
	private final List<MIRElementNamePart> imvNameParts;
	private final short imvDestinationElementType;

	public MIRElementNode(String text, List<MIRElementNamePart> nameParts, short destinationElementType) {
		setName(text);
		setOriginalText(text);
		imvNameParts = nameParts;
		imvDestinationElementType = destinationElementType;
	}

	/** The live list of the name's parts, left to right. */
	public List<MIRElementNamePart> getElementNamePartByPosition() {
		return imvNameParts;
	}

	public short getDestinationElementType() {
		return imvDestinationElementType;
	}
}
