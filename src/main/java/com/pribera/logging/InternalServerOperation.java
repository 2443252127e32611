/*
 * Models an internal server task as an Operation whose start time comes from the caller and whose
 * second superclass argument is zero. The constructor maps the event name, whether a Begin or an
 * End event, to a subtype byte and keeps the event properties. serialize writes the subtype and
 * then the properties after the superclass fields, and the ObjectReader constructor reads them
 * back in that same order. getName turns the subtype into bundle text, which getTitleText and
 * toString reuse, and the properties also feed the attribute list.
 */
package com.pribera.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Represents an internal server operation command (Backup, Checkpoint, ...)
 */
class InternalServerOperation extends Operation {

	private Properties _properties;

	/**
	 * Subtype codes are stored as single bytes by serialize and compared again after readByte, so
	 * their values must stay stable for stored data to read back the same.
	 */
	static final byte SUBTYPE_UNKNOWN = 0;
	static final byte SUBTYPE_BACKUP = 1;
	static final byte SUBTYPE_CACHE_RESIZE = 2;
	static final byte SUBTYPE_CALIBRATE = 3;
	static final byte SUBTYPE_CHECKPOINT = 4;
	static final byte SUBTYPE_CLEANER = 5;
	static final byte SUBTYPE_REORGANIZE_TABLE = 6;
	static final byte SUBTYPE_SET_MULTIPROGRAMMING_LEVEL = 7;
	
	// Do not change unless also changed in function serialize!
	private byte _subtype;
	
	@Override
	protected OperationType getOperationType() {
		return OperationType.INTERNAL_SERVER;
	}

	InternalServerOperation(Operations operations, long startTime, String event, Properties properties) {
		super(operations, startTime, 0L);
		
		// Begin and End events of the same task map to one subtype; any other event name, for
		// example "SYS_Task_Foo", falls to SUBTYPE_UNKNOWN, and a null event makes the string
		// switch throw NullPointerException.
		switch (event) {
			case "SYS_Task_CheckpointBegin":
			case "SYS_Task_CheckpointEnd":
				_subtype = SUBTYPE_CHECKPOINT;
				break;
				
			case "SYS_Task_DBCleanerBegin":
			case "SYS_Task_DBCleanerEnd":
				_subtype = SUBTYPE_CLEANER;
				break;
				
			case "SYS_Task_BackupBegin":
			case "SYS_Task_BackupEnd":
				_subtype = SUBTYPE_BACKUP;
				break;
				
			case "SYS_Task_CacheResizeBegin":
			case "SYS_Task_CacheResizeEnd":
				_subtype = SUBTYPE_CACHE_RESIZE;
				break;
				
			case "SYS_Task_CalibrateBegin":
			case "SYS_Task_CalibrateEnd":
				_subtype = SUBTYPE_CALIBRATE;
				break;
				
			case "SYS_Task_SetMultiprogrammingLevelBegin":
			case "SYS_Task_SetMultiprogrammingLevelEnd":
				_subtype = SUBTYPE_SET_MULTIPROGRAMMING_LEVEL;
				break;
				
			case "SYS_Task_ReorganizeTableBegin":
			case "SYS_Task_ReorganizeTableEnd":
				_subtype = SUBTYPE_REORGANIZE_TABLE;
				break;
				
			default:
				_subtype = SUBTYPE_UNKNOWN;
				break;
		}
		
		_properties = properties;
	}
	
	@Override
	protected void serialize(ObjectWriter ow) throws IOException {
		super.serialize(ow);
		ow.writeByte(_subtype);
		ow.writeProperties(_properties);
	}
	
	/**
	 * Must read fields in the order serialize wrote them: superclass data, then the subtype byte,
	 * then the properties.
	 */
	InternalServerOperation(ObjectReader o) throws IOException {
		super(o);
		_subtype = o.readByte();
		_properties = o.readProperties();
	}

	@Override
	String getTitleText() {
		return _bundle.get("INTERNAL_SERVER_OPERATION_TITLE", getName());
	}
	
	byte getSubtype() {
		return _subtype;
	}
	
	@Override
	String getName() {
		switch (_subtype) {
			case SUBTYPE_CACHE_RESIZE:
				return _bundle.get("CACHE_RESIZE_OPERATION_NAME");
				
			case SUBTYPE_CALIBRATE:
				return _bundle.get("CALIBRATE_OPERATION_NAME");
				
			case SUBTYPE_CHECKPOINT:
				return _bundle.get("CHECKPOINT_OPERATION_NAME");
				
			case SUBTYPE_CLEANER:
				return _bundle.get("CLEANER_OPERATION_NAME");
				
			case SUBTYPE_REORGANIZE_TABLE:
				return _bundle.get("REORGANIZE_TABLE_OPERATION_NAME");
				
			case SUBTYPE_SET_MULTIPROGRAMMING_LEVEL:
				return _bundle.get("SET_MULTIPROGRAMMING_LEVEL_OPERATION_NAME");
				
			case SUBTYPE_BACKUP:
				return _bundle.get("BACKUP_OPERATION_NAME");
				
			// The unknown subtype and any byte outside the known codes both show the UNKNOWN_VALUE
			// text.
			case SUBTYPE_UNKNOWN:
			default:
				return _bundle.get("UNKNOWN_VALUE");
		}
	}
	
	@Override
	int getSeverity() {
		return 200;
	}
	
	@Override
	protected OperationAttributeAndValue[] getOperationAttributesAndValues() {
		// Returns null rather than an empty array when there are no properties.
		if (_properties == null || _properties.isEmpty()) {
			return null;
		}
		
		ArrayList<OperationAttributeAndValue> attributeList = new ArrayList<OperationAttributeAndValue>();
		// Attribute order follows the Properties key enumeration, which is not sorted.
		Enumeration e = _properties.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			attributeList.add(new OperationAttributeAndValue(key, _properties.getProperty(key)));
		}
		
		OperationAttributeAndValue[] attributes = new OperationAttributeAndValue[attributeList.size()];
		attributeList.toArray(attributes);
		
		return attributes;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getName());
		sb.append(": ");
		sb.append(super.getToStringText());
		
		// Each property is appended as ",key=value" after the base text; for example key a with
		// value 1 adds ",a=1".
		if (_properties != null) {
			Enumeration e = _properties.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				String value = _properties.get(key).toString();
				
				sb.append(',');
				sb.append(key);
				sb.append('=');
				sb.append(value);
			}
		}
		
		return sb.toString();
	}

}
