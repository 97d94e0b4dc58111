// Stand-in for the SDK that the library is written against: an attribute of a transformation data set.
package MITI.sdk;

public class MIRTransformationDataAttribute extends MIRFeature {
}
