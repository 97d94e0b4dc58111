// Stand-in for the SDK that the library is written against: the checked exception of the model and its bridges.
package MITI;

public class MIRException extends Exception {
	public MIRException(String message) {
		super(message);
	}
}
