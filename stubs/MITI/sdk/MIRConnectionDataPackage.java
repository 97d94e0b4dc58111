// Stand-in for the SDK that the library is written against: a package of connection data sets.
package MITI.sdk;

public class MIRConnectionDataPackage extends MIRConnectionNamespace {
}
