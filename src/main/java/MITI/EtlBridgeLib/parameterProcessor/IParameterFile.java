package MITI.EtlBridgeLib.parameterProcessor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes a parameter model in one file format.
 *
 */
public interface IParameterFile {
	
	/**
	 * Loads parameters from the stream into the model. Does not close the stream.
	 * @param source stream to read from
	 * @param target model to fill
	 * @throws Exception if the stream can not be read or parsed
	 */
	void read(InputStream source, IParameterModel target) throws Exception;
	
	/**
	 * Writes the model to the stream. Flushes but does not close the stream.
	 * @param target model to write
	 * @param stream stream to write to
	 */
	void write(IParameterModel target, OutputStream stream);
}
