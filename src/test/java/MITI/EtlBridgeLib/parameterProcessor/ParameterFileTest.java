/*
 * Tests ParameterFileReader and ParameterFileWriter on files in a JUnit temporary folder, and
 * INIParameterFile on byte streams. The helpers build a named DI model and write a text file under
 * the folder, creating its parent folders, so a test lays out files by relative path before
 * reading them.
 */
package MITI.EtlBridgeLib.parameterProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRNamedParameterContext;
import MITI.sdk.MIRParameterDefinition;
import MITI.sdk.util.ObjectCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParameterFileTest {
	
	@TempDir
	Path dir;
	
	private static MIRDiModel model(String name) {
		MIRDiModel model = new MIRDiModel();
		model.setName(name);
		return model;
	}
	
	private void write(String file, String text) throws Exception {
		Path path = dir.resolve(file);
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
	}
	
	@Test
	void readsRootFileThenSubfolderIntoModelOfSameName() throws Exception {
		write("M1.json", "{'parameters': {'p1': {'value': '1', 'description': 'd1'}}}");
		// The root JSON sets p1 to 1 with description d1; the .prm in sub is expected to be read
		// afterwards, setting p1 to 2 while d1 stays. Its # and ; lines are comments, [a.b.c]
		// becomes nested contexts a, b, c, and "q = x=y" splits at the first '=' into q and x=y.
		write("sub/M1.prm", "p1 = 2\n# p1=3\n[a.b.c]\n; p1=4\n\nq = x=y\n");
		MIRDiModel m1 = model("M1");
		new ParameterFileReader().readModelParameters(Set.of(m1), dir.toFile());
		
		MIRParameterDefinition p1 = m1.getParameterDefinition("p1");
		assertEquals("2", p1.getValue());
		assertEquals("d1", p1.getDescription());
		MIRNamedParameterContext c = m1.getParameterContext("a").getChildParameterContext("b").getChildParameterContext("c");
		assertEquals("x=y", c.getParameterDefinition("q").getValue());
		assertEquals(2, new ObjectCollector(new short[] {304}).collect(m1).size());
	}
	
	@Test
	void writtenModelReadsBackTheSame() {
		MIRDiModel m1 = model("M1");
		MIRParameterDefinition p1 = new MIRParameterDefinition();
		p1.setName("p1");
		p1.setValue("v1");
		p1.setDescription("d1");
		m1.addParameterDefinition(p1);
		MIRNamedParameterContext a = new MIRNamedParameterContext();
		a.setName("a");
		MIRNamedParameterContext b = new MIRNamedParameterContext();
		b.setName("b");
		MIRParameterDefinition q = new MIRParameterDefinition();
		q.setName("q");
		q.setValue("vq");
		q.setDescription("dq");
		m1.addParameterContext(a);
		a.addChildParameterContext(b);
		b.addParameterDefinition(q);
		// The writer and reader round trip through the folder: q keeps its place under context a,
		// then b, and does not appear in the root.
		new ParameterFileWriter().printModelParameters(m1, dir.toFile());
		
		MIRDiModel read = model("M1");
		new ParameterFileReader().readModelParameters(Set.of(read), dir.toFile());
		assertEquals("v1", read.getParameterDefinition("p1").getValue());
		assertEquals("d1", read.getParameterDefinition("p1").getDescription());
		MIRParameterDefinition readQ = read.getParameterContext("a").getChildParameterContext("b").getParameterDefinition("q");
		assertEquals("vq", readQ.getValue());
		assertEquals("dq", readQ.getDescription());
		assertNull(read.getParameterDefinition("q"));
	}
	
	@Test
	void iniFileReadsBackWhatItWrites() throws Exception {
		ParameterModel source = new ParameterModel();
		// The bracketed name and value hold '=', so reading treats the line as a parameter rather
		// than a section, and it stays in the root, which the size check confirms.
		source.addParameter(source.createParameter("[$MITI.M1.Reader.Query]", "[x]", ""));
		// ParameterModel keeps "a.b" as one flat domain name, written as the section [a.b] and
		// read back under that same name.
		IDomain domain = source.createDomain("a.b", "");
		source.addDomain(domain);
		domain.addParameter(source.createParameter("q", "v", ""));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new INIParameterFile().write(source, out);
		
		ParameterModel read = new ParameterModel();
		new INIParameterFile().read(new ByteArrayInputStream(out.toByteArray()), read);
		assertEquals(1, read.getParameters().size());
		IParameter root = read.getParameters().iterator().next();
		assertEquals("[$MITI.M1.Reader.Query]=[x]", root.getName() + "=" + root.getValue());
		IParameter q = read.getDomain("a.b").getParameters().iterator().next();
		assertEquals("q=v", q.getName() + "=" + q.getValue());
		assertEquals("a.b", q.getDomain().getName());
	}
	
	@Test
	void skipsFileOfNoModelAndGoesOnAfterUnreadableFile() throws Exception {
		write("Other.json", "{'parameters': {'other': {'value': '1'}}}");
		write("M1.json", "{oops");
		// Other.json matches no model name and is skipped; M1.json is malformed, yet reading goes
		// on and M1.ini supplies p=2.
		write("M1.ini", "p=2\n");
		MIRDiModel m1 = model("M1");
		new ParameterFileReader().readModelParameters(Set.of(m1), dir.toFile());
		
		assertEquals("2", m1.getParameterDefinition("p").getValue());
		assertNull(m1.getParameterDefinition("other"));
	}
}
