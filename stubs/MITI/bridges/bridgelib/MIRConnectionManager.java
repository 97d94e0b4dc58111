// Stand-in for the SDK that the library is written against: maps the paths of files that bridges read or write.
package MITI.bridges.bridgelib;

public class MIRConnectionManager {
	private static final MIRConnectionManager imvInstance = new MIRConnectionManager();

	public static MIRConnectionManager getInstance() {
		return imvInstance;
	}

	/** No path mappings are configured here, so a path maps to itself. */
	public String mapPath(String path, boolean reverse) {
		return path;
	}
}
