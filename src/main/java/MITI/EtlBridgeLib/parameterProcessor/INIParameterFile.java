package MITI.EtlBridgeLib.parameterProcessor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Reads and writes parameter model from INI formatted text (.prm, .txt, .ini, .csv files).<br>
 * name=value<br>
 * [domainName]<br>
 * name=value<br>
 * Lines before the first section belong to the root domain. Lines starting with # or ; are comments.
 *
 */
public class INIParameterFile implements IParameterFile {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(IParameterModel target, OutputStream stream) {
		// Root parameters come first, so that reading puts them before any section again.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		IDomain rootDomain = target.getDomain("");
		if (rootDomain != null) {
			writeParameters(writer, rootDomain.getParameters());
		}
		for (IDomain domain: target.getDomains()) {
			if (domain == rootDomain) {
				continue;
			}
			writer.println("[" + domain.getName() + "]");
			writeParameters(writer, domain.getParameters());
		}
		// The writer is flushed but not closed; the caller owns the stream.
		writer.flush();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(InputStream source, IParameterModel target) throws Exception {
		// The reader is not closed; the caller owns the stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8));
		IDomain domain = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
				continue;
			}
			int eqIndex = line.indexOf('=');
			// A line with '=' is a parameter even when it is bracketed, as internal names are:
			// "[$MITI.M1.Reader.Query]=[x]".
			if (eqIndex < 0 && line.startsWith("[") && line.endsWith("]")) {
				String domainName = line.substring(1, line.length() - 1).trim();
				domain = target.getDomain(domainName);
				if (domain == null) {
					domain = target.createDomain(domainName, "");
					target.addDomain(domain);
				}
			} else if (eqIndex >= 0) {
				IParameter parameter = target.createParameter(line.substring(0, eqIndex).trim(), line.substring(eqIndex + 1).trim(), "");
				if (parameter == null) {
					continue;
				}
				if (domain == null) {
					target.addParameter(parameter);
				} else {
					domain.addParameter(parameter);
				}
			}
			// Any other line is skipped.
		}
	}
	
	/**
	 * Writes parameters as name=value lines.
	 * @param writer target writer
	 * @param parameters parameters to write
	 */
	private void writeParameters(PrintWriter writer, Collection<IParameter> parameters) {
		for (IParameter parameter: parameters) {
			writer.println(parameter.getName() + "=" + (parameter.getValue() == null ? "" : parameter.getValue()));
		}
	}
}
