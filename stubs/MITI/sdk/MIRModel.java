// Stand-in for the SDK that the library is written against: a model, with its content.
package MITI.sdk;

public class MIRModel extends MIRElement {
	MIRContent imvContent;

	public MIRContent getContent() {
		return imvContent;
	}
}
