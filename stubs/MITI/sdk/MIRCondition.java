// Stand-in for the SDK that the library is written against: a condition feature, not a column.
package MITI.sdk;

public class MIRCondition extends MIRFeature {
}
