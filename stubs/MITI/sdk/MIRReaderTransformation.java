// Stand-in for the SDK that the library is written against: a transformation that reads a data store.
package MITI.sdk;

public class MIRReaderTransformation extends MIRTransformation {
}
