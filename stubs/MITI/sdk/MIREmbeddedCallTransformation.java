// Stand-in for the SDK that the library is written against: a transformation that calls another one, with its variables data set.
package MITI.sdk;

public class MIREmbeddedCallTransformation extends MIRTransformation {
}
