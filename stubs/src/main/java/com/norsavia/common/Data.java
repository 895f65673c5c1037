/*
 * Stand-in for the platform's tag value class (com.norsavia.common.Data): a value with its time,
 * value type and status, as the data links hand it to and from the in-memory database.
 */
package com.norsavia.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Data implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Names of the value types 0 to 3. */
	public static final String[] VALUE_TYPE_NAMES = { "Double", "Double Array", "String", "String Array" };

	/** The value a bad placeholder carries. */
	private static final double BAD_VALUE = -99999.0;

	private long time;
	private byte valueType;
	private Object value;
	/** 0 good, 1 uncertain, 2 bad. */
	private int status;

	/** A bad placeholder. */
	public Data() {
		this(System.currentTimeMillis(), BAD_VALUE, 2);
	}

	/** A good value, time-stamped now. */
	public Data(double value) {
		this(System.currentTimeMillis(), value, 0);
	}

	public Data(long time, double value, int status) {
		this(time, (byte) 0, value, status);
	}

	public Data(long time, byte valueType, Object value, int status) {
		this.time = time;
		this.valueType = valueType;
		this.value = value;
		this.status = status;
	}

	public Data(Data other) {
		this(other.time, other.valueType, copyOf(other.value), other.status);
	}

	private static Object copyOf(Object value) {
		if (value instanceof double[])
			return ((double[]) value).clone();
		if (value instanceof String[])
			return ((String[]) value).clone();
		return value;
	}

	public byte getValueType() { return valueType; }
	public Object getValue() { return value; }
	public long getTime() { return time; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public boolean isBad() { return status == 2; }

	public double getDoubleValue() {
		return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
	}

	/** Sets the value only; time and status stay. */
	public void setDoubleValue(double value) {
		this.value = value;
	}

	public int getIntValue() { return (int) getDoubleValue(); }
	public void setIntValue(int value) { setDoubleValue(value); }
	public long getLongValue() { return (long) getDoubleValue(); }
	public boolean getDigtialValue() { return getDoubleValue() != 0.0; }
	public void setDigitalValue(boolean value) { setDoubleValue(value ? 1.0 : 0.0); }

	/**
	 * True when value and status are the same; the time is compared too unless ignoreTime is set.
	 */
	public boolean isSameValueStatusTime(Data other, boolean ignoreTime) {
		if (other == null || other.status != status || other.valueType != valueType)
			return false;
		if (!ignoreTime && other.time != time)
			return false;
		return Objects.deepEquals(value, other.value);
	}

	/** A JSON load gives lists for array values; they become arrays again. */
	private Object readResolve() {
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			if (valueType == 1)
				value = list.stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray();
			else
				value = list.stream().map(String::valueOf).toArray(String[]::new);
		}
		return this;
	}

	@Override
	public String toString() {
		String text = value instanceof double[] ? Arrays.toString((double[]) value)
				: value instanceof String[] ? Arrays.toString((String[]) value) : String.valueOf(value);
		return text + " (status " + status + ", " + new java.util.Date(time) + ")";
	}
}
