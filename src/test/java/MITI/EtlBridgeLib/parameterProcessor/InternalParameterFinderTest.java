/*
 * Tests how InternalParameterFinder names and finds internal parameter references, plus one case
 * of MIRSimpleParameterFinder with no suffix.
 */
package MITI.EtlBridgeLib.parameterProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.sdk.MIRConnectedTransformation;
import MITI.sdk.MIRDiModel;
import MITI.sdk.MIRReaderTransformation;
import MITI.sdk.util.ObjectCollector;

import org.junit.jupiter.api.Test;

class InternalParameterFinderTest {
	
	@Test
	void createsAndUpdatesModelDefinitionOfReader() {
		MIRDiModel model = new MIRDiModel();
		MIRReaderTransformation reader = new MIRReaderTransformation();
		reader.setName("Map1");
		model.addTransformation(reader);
		InternalParameterFinder finder = new InternalParameterFinder();
		
		assertEquals("[$MITI.Map1.Reader.Query]", finder.getInternalParameterName(reader, null, "Query", "select 1"));
		// The same reader and property give the same name again, and the model's definition then
		// holds the later value.
		assertEquals("[$MITI.Map1.Reader.Query]", finder.getInternalParameterName(reader, null, "Query", "select 2"));
		assertEquals("select 2", model.getParameterDefinition("[$MITI.Map1.Reader.Query]").getValue());
	}
	
	@Test
	void keepsValueWithoutTypeOrReaderOrWriter() {
		MIRDiModel model = new MIRDiModel();
		MIRReaderTransformation reader = new MIRReaderTransformation();
		reader.setName("Map1");
		model.addTransformation(reader);
		MIRConnectedTransformation other = new MIRConnectedTransformation();
		other.setName("Map2");
		model.addTransformation(other);
		InternalParameterFinder finder = new InternalParameterFinder();
		
		// With a null property, or with a transformation that is not a reader, the value comes
		// back unchanged and nothing of type 304 is added to the model.
		assertEquals("v", finder.getInternalParameterName(reader, null, null, "v"));
		assertEquals("v", finder.getInternalParameterName(other, null, "Query", "v"));
		assertTrue(new ObjectCollector(new short[] {304}).collect(model).isEmpty());
	}
	
	@Test
	void findsFirstReferenceWithNameCharactersOnly() {
		// Starting at 1 skips the reference at 0; the one at 10 is passed over since its name
		// holds ',', leaving the match from 22 to 45, end exclusive.
		MIRParameterFinder.Positions positions = new MIRParameterFinder.Positions(1, 0);
		String text = "[$MITI.x] [$MITI.a,b] [$MITI.M1.Reader.Query] ";
		
		assertEquals("[$MITI.M1.Reader.Query]", new InternalParameterFinder().findParameter(text, positions));
		assertEquals(22, positions.begin);
		assertEquals(45, positions.end);
		assertEquals("", new InternalParameterFinder().findParameter("[$MITI.] [$MITI.x", new MIRParameterFinder.Positions(0, 0)));
		// Without a suffix the name ends at the first non-name character: prefix at 2, name from 4
		// to 6, so "$$v1".
		assertEquals("$$v1", new MIRSimpleParameterFinder("$$", "", " ,").findParameter("a $$v1,b", new MIRParameterFinder.Positions(0, 0)));
	}
}
