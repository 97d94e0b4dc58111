// Stand-in for the SDK that the library is written against: an attribute of a connection data set.
package MITI.sdk;

public class MIRConnectionDataAttribute extends MIRFeature {
}
