// Stand-in for the SDK that the library is written against: a data package.
package MITI.sdk;

public class MIRDataPackage extends MIRObject {
}
