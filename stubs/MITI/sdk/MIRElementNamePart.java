// Stand-in for the SDK that the library is written against: one part of a dotted name in a parsed expression.
package MITI.sdk;

public class MIRElementNamePart {
	private final String imvName;
	private final boolean imvQuoted;
	private final short imvSourceElementType;

	/** The name without its quotes; the source type is 77 on the last part of a column name. */
	public MIRElementNamePart(String name, boolean quoted, short sourceElementType) {
		imvName = name;
		imvQuoted = quoted;
		imvSourceElementType = sourceElementType;
	}

	public String getName() {
		return imvName;
	}

	public boolean getQuoted() {
		return imvQuoted;
	}

	public short getSourceElementType() {
		return imvSourceElementType;
	}

	@Override
	public String toString() {
		return imvName + (imvQuoted ? " (quoted)" : "");
	}
}
