// Stand-in for the SDK that the library is written against: a transformation that writes a data store.
package MITI.sdk;

public class MIRWriterTransformation extends MIRTransformation {
}
