// Stand-in for the SDK that the library is written against: a model element.
package MITI.sdk;

public class MIRElement extends MIRObject {
}
