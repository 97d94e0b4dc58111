// Stand-in for the SDK that the library is written against: a column of a query table.
package MITI.sdk;

public class MIRQueryColumn extends MIRFeature {
}
