// Stand-in for the SDK that the library is written against: the descriptor of a delimited flat file.
package MITI.sdk;

public class MIRDelimitedFileDescriptor extends MIRObject {
}
