// Stand-in for the SDK that the library is written against: the root of the in-memory MIR model.
package MITI.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What every model object shares: its creation order (compareTo), its owner, its names and its
 * lineage flags. The element type codes follow the class hierarchy.
 */
public class MIRObject implements Comparable<MIRObject> {
	private static final AtomicLong imvCounter = new AtomicLong();
	private static final Map<String, Short> imvCodes = Map.ofEntries(
		Map.entry("MIRClassifier", (short) 75), Map.entry("MIRFeature", (short) 77), Map.entry("MIRTransformation", (short) 79),
		Map.entry("MIRCondition", (short) 84), Map.entry("MIROperatorNode", (short) 107), Map.entry("MIRExpression", (short) 112),
		Map.entry("MIRConnectedTransformation", (short) 218), Map.entry("MIRModel", (short) 238), Map.entry("MIRQueryTable", (short) 243),
		Map.entry("MIRConnectionDataSet", (short) 254), Map.entry("MIRTransformationDataSet", (short) 256), Map.entry("MIRDiModel", (short) 258),
		Map.entry("MIRContent", (short) 278), Map.entry("MIRNamedParameterContext", (short) 302), Map.entry("MIRParameterDefinition", (short) 304),
		Map.entry("MIRSqlQuery", (short) 318), Map.entry("MIREmbeddedCallTransformation", (short) 320), Map.entry("MIRQueryFilter", (short) 333));

	private final long imvId = imvCounter.incrementAndGet();
	private final List<Collection<?>> imvHolders = new ArrayList<>();
	private final List<MIRObject> imvChildren = new ArrayList<>();
	MIRObject imvParent;
	private String imvName = "";
	private String imvDescription = "";
	private String imvNativeType = "";
	private String imvPhysicalName = "";
	private int imvLineageOptions;

	@Override
	public int compareTo(MIRObject other) {
		return Long.compare(imvId, other.imvId);
	}

	/** Makes this object the child's owner. */
	<T extends MIRObject> T adopt(T child) {
		child.imvParent = this;
		return link(imvChildren, child);
	}

	/** Adds the child to one of this object's collections and makes this object its owner. */
	<T extends MIRObject> T own(Collection<? super T> collection, T child) {
		return link(collection, adopt(child));
	}

	/** The objects that this one owns. */
	public List<MIRObject> getChildren() {
		return imvChildren;
	}

	/** The first object of that name, or null. */
	static <T extends MIRObject> T find(Collection<T> collection, String name) {
		for (T lcObject : collection) {
			if (lcObject.getName().equals(name)) {
				return lcObject;
			}
		}
		return null;
	}

	/** Adds the object to a collection that delete() takes it out of again. */
	static <T extends MIRObject> T link(Collection<? super T> collection, T object) {
		collection.add(object);
		((MIRObject) object).imvHolders.add(collection);
		return object;
	}

	/** Takes the object out of every collection that holds it. */
	public void delete() {
		for (Collection<?> collection : imvHolders) {
			collection.remove(this);
		}
		imvHolders.clear();
	}

	public short getElementType() {
		return imvCodes.getOrDefault(getClass().getSimpleName(), (short) 0);
	}

	public boolean isInstanceOf(short elementType) {
		for (Class<?> lcClass = getClass(); lcClass != Object.class; lcClass = lcClass.getSuperclass()) {
			if (imvCodes.getOrDefault(lcClass.getSimpleName(), (short) 0) == elementType) {
				return true;
			}
		}
		return false;
	}

	public MIRObject getParent() {
		return imvParent;
	}

	public MIRModel getRootModel() {
		MIRObject lcObject = this;
		while (lcObject != null && !(lcObject instanceof MIRModel)) {
			lcObject = lcObject.imvParent;
		}
		return (MIRModel) lcObject;
	}

	public String getPath() {
		return getPath(false);
	}

	/** The names of the owners and of the object, joined with "/"; with types, each name follows its class name. */
	public String getPath(boolean withTypes) {
		String lcName = withTypes ? getClass().getSimpleName() + " " + imvName : imvName;
		return imvParent == null ? lcName : imvParent.getPath(withTypes) + "/" + lcName;
	}

	public String getName() {
		return imvName;
	}

	public void setName(String name) {
		imvName = name == null ? "" : name;
	}

	public String getDescription() {
		return imvDescription;
	}

	public void setDescription(String description) {
		imvDescription = description == null ? "" : description;
	}

	public String getNativeType() {
		return imvNativeType;
	}

	public void setNativeType(String nativeType) {
		imvNativeType = nativeType == null ? "" : nativeType;
	}

	public String getPhysicalName() {
		return imvPhysicalName;
	}

	public void setPhysicalName(String physicalName) {
		imvPhysicalName = physicalName == null ? "" : physicalName;
	}

	public int getLineageOptions() {
		return imvLineageOptions;
	}

	public boolean hasLineageOption(int flag) {
		return (imvLineageOptions & flag) == flag;
	}

	/** Adds the flag to those already set. */
	public void setLineageOption(int flag) {
		imvLineageOptions |= flag;
	}
}
