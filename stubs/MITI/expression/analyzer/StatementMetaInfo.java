// Stand-in for the SDK that the library is written against: what the analyzer knows of a statement.
package MITI.expression.analyzer;

public class StatementMetaInfo {
	private final String imvText;

	public StatementMetaInfo(String text) {
		imvText = text;
	}

	/** The statement's text, trimmed, without its ';'. */
	public String getText() {
		return imvText;
	}
}
