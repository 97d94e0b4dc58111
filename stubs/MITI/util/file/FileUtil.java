// Stand-in for the SDK that the library is written against: file helpers.
package MITI.util.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

public class FileUtil {
	/** Reads the whole stream as text; the caller closes it. */
	public static String readContent(InputStream stream, Charset charset) {
		try {
			return new String(stream.readAllBytes(), charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
