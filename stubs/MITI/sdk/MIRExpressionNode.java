// Stand-in for the SDK that the library is written against: a node of a parsed expression.
package MITI.sdk;

public class MIRExpressionNode extends MIRObject {
	private String imvOriginalText = "";

	public String getOriginalText() {
		return imvOriginalText;
	}

	public void setOriginalText(String text) {
		imvOriginalText = text;
	}
}
