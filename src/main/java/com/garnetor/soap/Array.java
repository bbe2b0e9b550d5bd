package com.garnetor.soap;

import org.apache.log4j.Category;

/**
 *  CrunchedSchema.Type of an array -> slots of QualifiedValues, in row-major order. The first
 *  member of the type describes the component.
 */
public class Array {
	private static Category debug = Category.getInstance("SOAP2.Array");
	private Method method;
	private CrunchedSchema.Type schema;
	private JavaSerializationRepository sr;
	private int[] dimensions;
	private QualifiedValue[] slots;

	Array(Method method, CrunchedSchema.Type schema, JavaSerializationRepository sr)
	{
		this.method = method;
		this.schema = schema;
		this.sr = sr;
		dimensions = new int[schema.dims];
		slots = new QualifiedValue[0];
	}

	/**
	 * Reads a SOAP-encoded array: the sizes come from the arrayType ("int[3]"), the first item
	 * goes to SOAP-ENC:offset, and an item with SOAP-ENC:position goes there.
	 */
	void read(SOAPConstruct soapArray) throws DemarshallException
	{
		String type = soapArray.getType().getType();
		int open = type.lastIndexOf('[');
		if (open == -1 || !type.endsWith("]"))
			throw new DemarshallException("Array type without dimensions: " + type);
		String[] sizes = type.substring(open + 1, type.length() - 1).split(",", -1);
		dimensions = new int[sizes.length];
		// an empty size, as in "int[]", is taken from the items
		boolean growing = false;
		for (int i = 0; i < sizes.length; i++) {
			if (sizes[i].trim().length() == 0 && sizes.length == 1)
				growing = true;
			else
				dimensions[i] = parseNumber(sizes[i], type);
		}
		slots = new QualifiedValue[growing ? 0 : total()];

		int next = 0;
		String offset = soapArray.getOffset();
		if (offset != null)
			next = parseIndex(offset);
		for (SOAPConstruct item = soapArray.getFirstConstruct(); item != null; item = item.getNextConstruct()) {
			String position = item.getPosition();
			int index = position == null ? next : parseIndex(position);
			if (index >= slots.length && growing) {
				QualifiedValue[] more = new QualifiedValue[index + 1];
				System.arraycopy(slots, 0, more, 0, slots.length);
				slots = more;
				dimensions[0] = index + 1;
			}
			if (index < 0 || index >= slots.length)
				throw new DemarshallException("Array item out of bounds at " + index + " in " + type);
			QualifiedValue slot = getComponent();
			slot.read(item);
			slots[index] = slot;
			next = index + 1;
		}
		debug.debug("Array read: " + getRealType());
	}

	/** Writes the items under the array construct, with positions where an item was left out. */
	void store(SOAPConstruct soapArray) throws NoValueException
	{
		boolean gap = false;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				gap = true;
				continue;
			}
			SOAPConstruct item = slots[i].store(soapArray);
			if (gap)
				item.setPosition(toPosition(i));
		}
	}

	/** The arrayType without prefix, e.g. "int[3]". */
	public String getRealType()
	{
		StringBuffer b = new StringBuffer(schema.name);
		b.append('[');
		for (int i = 0; i < dimensions.length; i++) {
			if (i > 0)
				b.append(',');
			b.append(dimensions[i]);
		}
		return b.append(']').toString();
	}

	public int getDimensionCount()
	{
		return dimensions.length;
	}

	public int[] getDimensions()
	{
		return dimensions;
	}

	/** The items; null where an item is missing. */
	public QualifiedValue[] getSlots()
	{
		return slots;
	}

	/** A new QualifiedValue of the component, with no value. */
	public QualifiedValue getComponent()
	{
		return new QualifiedValue(method, (CrunchedSchema.Member) schema.getMembersList().get(0), sr);
	}

	/** Makes this a one-dimensional array of len empty slots. */
	public void setLength(int len)
	{
		dimensions = new int[] { len };
		slots = new QualifiedValue[len];
	}

	/** Converts one Java element into the slot at index. */
	public void toSoap(int index, Object value, JavaMapper mapper, java.util.Map refMap, GenericAdaptor ga)
		throws AdaptorException
	{
		QualifiedValue slot = getComponent();
		slot.toSoap(value, mapper, refMap, ga);
		slots[index] = slot;
	}

	private int total()
	{
		int n = 1;
		for (int i = 0; i < dimensions.length; i++)
			n *= dimensions[i];
		return n;
	}

	/** "[1,2]" -> the row-major index of that position. */
	private int parseIndex(String position) throws DemarshallException
	{
		String p = position.trim();
		if (!p.startsWith("[") || !p.endsWith("]"))
			throw new DemarshallException("Invalid array position: " + position);
		String[] parts = p.substring(1, p.length() - 1).split(",");
		if (parts.length != dimensions.length)
			throw new DemarshallException("Array position " + position + " does not match the dimensions");
		int index = 0;
		for (int i = 0; i < parts.length; i++)
			index = index * dimensions[i] + parseNumber(parts[i], position);
		return index;
	}

	private String toPosition(int index)
	{
		String p = "";
		for (int i = dimensions.length - 1; i >= 0; i--) {
			p = (index % dimensions[i]) + (i < dimensions.length - 1 ? "," : "") + p;
			index /= dimensions[i];
		}
		return "[" + p + "]";
	}

	private static int parseNumber(String s, String where) throws DemarshallException
	{
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new DemarshallException("Invalid array size or position in " + where);
		}
	}
}
