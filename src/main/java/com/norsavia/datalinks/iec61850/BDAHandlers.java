/*
 * Converts between openiec61850 basic data attributes and the project's Data values through a
 * table of handlers keyed by the attribute's exact runtime class. Each handler reports a type code
 * (0 for a scalar double, 1 for a double[] built from bytes, 2 for a String), reads the attribute
 * into that form and writes that form back into the attribute. getData and setData look up the
 * handler, switch on its type code and move the value between the attribute and a Data object.
 * Only the attribute held locally is read or changed here; fetching from or sending to a server is
 * left to the caller.
 */
package com.norsavia.datalinks.iec61850;

import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.BdaBitString;
import org.openmuc.openiec61850.BdaBoolean;
import org.openmuc.openiec61850.BdaCheck;
import org.openmuc.openiec61850.BdaDoubleBitPos;
import org.openmuc.openiec61850.BdaEntryTime;
import org.openmuc.openiec61850.BdaFloat32;
import org.openmuc.openiec61850.BdaFloat64;
import org.openmuc.openiec61850.BdaInt128;
import org.openmuc.openiec61850.BdaInt16;
import org.openmuc.openiec61850.BdaInt16U;
import org.openmuc.openiec61850.BdaInt32;
import org.openmuc.openiec61850.BdaInt32U;
import org.openmuc.openiec61850.BdaInt64;
import org.openmuc.openiec61850.BdaInt8;
import org.openmuc.openiec61850.BdaInt8U;
import org.openmuc.openiec61850.BdaOctetString;
import org.openmuc.openiec61850.BdaOptFlds;
import org.openmuc.openiec61850.BdaQuality;
import org.openmuc.openiec61850.BdaReasonForInclusion;
import org.openmuc.openiec61850.BdaTapCommand;
import org.openmuc.openiec61850.BdaTimestamp;
import org.openmuc.openiec61850.BdaTriggerConditions;
import org.openmuc.openiec61850.BdaUnicodeString;
import org.openmuc.openiec61850.BdaVisibleString;
import com.norsavia.common.Data;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BDAHandlers {
	/**
	 * Filled once in the static block and only read afterwards; because lookups use getClass(), a
	 * subclass of a registered type gets no handler unless it has its own entry.
	 */
	private static final Map<Class, Handler> handlers = new HashMap<>();
	
	/**
	 * Every method takes Object and casts it, so a handler must only be given the attribute class
	 * it is registered under and the value form that matches its type code.
	 */
	private interface Handler {
		byte getDataType(Object bda);
		Object getDataValue(Object bda);
		void setDataValue(Object bda, Object val);
	}
	
	static {
		handlers.put(BdaBitString.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 1;
			}

			@Override
			public Object getDataValue(Object o) {
				// Each signed byte widens to a double with its sign kept: the byte 0xFF becomes
				// -1.0, not 255.0.
				byte[] val = ((BdaBitString)o).getValue();
				
				if (val != null) {
					double[] dblArr = new double[val.length];
					for (int i = 0; i < dblArr.length; i++) {
						dblArr[i] = val[i];
					}
					
					return dblArr;
				}
				
				// A null byte array gives a null value, which getData then wraps in a Data object
				// as is.
				return null;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				double[] dblArr = (double[])val;
				byte[] byteArr = new byte[dblArr.length];
				for (int i = 0; i < byteArr.length; i++) {
					// Narrowing through int wraps out-of-range values: 255.0 becomes (byte)255,
					// which is -1, and 2.9 is truncated to 2.
					byteArr[i] = (byte)((int)dblArr[i]);
				}
				((BdaBitString)bda).setValue(byteArr);
			}
		});
		
		handlers.put(BdaBoolean.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				boolean val = ((BdaBoolean)o).getValue();
					
				// A boolean is exposed as 1.0 or 0.0 so it fits the scalar double form of type
				// code 0.
				return val ? 1d : 0d;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaBoolean)bda).setValue(dbl.byteValue() != 0);
			}
		});
		
		handlers.put(BdaEntryTime.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				long val = ((BdaEntryTime)o).getTimestampValue();
					
				// A long above 2^53 cannot be held exactly in a double, so large values come back
				// rounded; the same holds for the other long-based handlers below.
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaEntryTime)bda).setTimestamp(dbl.longValue());
			}
		});
		
		handlers.put(BdaFloat32.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				// getFloat returns a boxed Float; doubleValue widens it without loss, though a
				// value such as 0.1f shows its float rounding as 0.10000000149011612.
				Float val = ((BdaFloat32)o).getFloat();
					
				return val.doubleValue();
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaFloat32)bda).setFloat(dbl.floatValue());
			}
		});
		
		handlers.put(BdaFloat64.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				return ((BdaFloat64)o).getDouble();
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaFloat64)bda).setDouble(dbl);
			}
		});
		
		handlers.put(BdaInt128.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				long val = ((BdaInt128)o).getValue();
					
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaInt128)bda).setValue(dbl.longValue());
			}
		});
		
		handlers.put(BdaInt16.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				int val = ((BdaInt16)o).getValue();
					
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				// shortValue narrows through int, so 40000.0 is stored as -25536 rather than being
				// clamped.
				Double dbl = (Double)val;
				((BdaInt16)bda).setValue(dbl.shortValue());
			}
		});
		
		handlers.put(BdaInt16U.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				int val = ((BdaInt16U)o).getValue();
					
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaInt16U)bda).setValue(dbl.intValue());
			}
		});
		
		handlers.put(BdaInt32.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				int val = ((BdaInt32)o).getValue();
					
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaInt32)bda).setValue(dbl.intValue());
			}
		});
		
		handlers.put(BdaInt32U.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				long val = ((BdaInt32U)o).getValue();
					
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaInt32U)bda).setValue(dbl.longValue());
			}
		});
		
		handlers.put(BdaInt64.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				long val = ((BdaInt64)o).getValue();
					
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaInt64)bda).setValue(dbl.longValue());
			}
		});
		
		handlers.put(BdaInt8.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				byte val = ((BdaInt8)o).getValue();
					
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaInt8)bda).setValue(dbl.byteValue());
			}
		});
		
		handlers.put(BdaInt8U.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				short val = ((BdaInt8U)o).getValue();
					
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				// The unsigned 8-bit value is carried in a short, so 200.0 stays 200 here instead
				// of wrapping as in the signed BdaInt8 handler above.
				Double dbl = (Double)val;
				((BdaInt8U)bda).setValue(dbl.shortValue());
			}
		});
		
		handlers.put(BdaOctetString.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 1;
			}

			@Override
			public Object getDataValue(Object o) {
				byte[] val = ((BdaOctetString)o).getValue();
				
				if (val != null) {
					double[] dblArr = new double[val.length];
					for (int i = 0; i < dblArr.length; i++) {
						dblArr[i] = val[i];
					}
					
					return dblArr;
				}
				
				return null;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				double[] dblArr = (double[])val;
				byte[] byteArr = new byte[dblArr.length];
				for (int i = 0; i < byteArr.length; i++) {
					byteArr[i] = (byte)((int)dblArr[i]);
				}
				((BdaOctetString)bda).setValue(byteArr);
			}
		});
		
		handlers.put(BdaTimestamp.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 0;
			}

			@Override
			public Object getDataValue(Object o) {
				// The date is exposed as milliseconds since the Unix epoch, and setDataValue below
				// rebuilds the Date from the same unit, so a read value written back gives the
				// same instant.
				long val = ((BdaTimestamp)o).getDate().toInstant().toEpochMilli();
					
				return (double) val;
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				Double dbl = (Double)val;
				((BdaTimestamp)bda).setDate(Date.from(Instant.ofEpochMilli(dbl.longValue())));
			}
		});
		
		handlers.put(BdaUnicodeString.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 2;
			}

			@Override
			public Object getDataValue(Object o) {
				// The attribute's bytes are decoded as UTF-8 and re-encoded as UTF-8 in
				// setDataValue, so text with characters outside ASCII survives a read followed by
				// a write.
				return new String(((BdaUnicodeString)o).getValue(), StandardCharsets.UTF_8);
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				((BdaUnicodeString)bda).setValue(((String)val).getBytes(StandardCharsets.UTF_8));
			}
		});
		
		handlers.put(BdaVisibleString.class, new Handler() {
			@Override
			public byte getDataType(Object o) {
				return 2;
			}

			@Override
			public Object getDataValue(Object o) {
				return ((BdaVisibleString)o).getValueString();
			}

			@Override
			public void setDataValue(Object bda, Object val) {
				((BdaVisibleString)bda).setValue((String)val);
			}
		});
		
		// These seven classes reuse the bit-string handler instance and need their own keys
		// because the lookup matches exact classes; its casts to BdaBitString require each of them
		// to be a BdaBitString.
		handlers.put(BdaCheck.class, handlers.get(BdaBitString.class));
		handlers.put(BdaDoubleBitPos.class, handlers.get(BdaBitString.class));
		handlers.put(BdaOptFlds.class, handlers.get(BdaBitString.class));
		handlers.put(BdaQuality.class, handlers.get(BdaBitString.class));
		handlers.put(BdaReasonForInclusion.class, handlers.get(BdaBitString.class));
		handlers.put(BdaTapCommand.class, handlers.get(BdaBitString.class));
		handlers.put(BdaTriggerConditions.class, handlers.get(BdaBitString.class));
	}
	
	public static byte getDataType(BasicDataAttribute bda) {
		Handler handler = handlers.get(bda.getClass());
		
		if (handler == null) {
			// -1 marks an attribute class with no handler; no handler ever returns it.
			return -1;
		}
		
		return handler.getDataType(bda);
	}
	
	public static Object getDataValue(BasicDataAttribute bda) {
		Handler handler = handlers.get(bda.getClass());
		
		if (handler == null) {
			return null;
		}
		
		return handler.getDataValue(bda);
	}
	
	/**
	 * The timestamp is supplied by the caller and copied into every Data built here, so one batch
	 * of reads can share a single time.
	 */
	public static Data getData(BasicDataAttribute bda, long timestamp) {
		Handler handler = handlers.get(bda.getClass());
		
		if (handler != null) {
			switch (handler.getDataType(bda)) {
				case 0:
					// Type 0 handlers always return a boxed Double, so the cast unboxes it
					// directly.
					return new Data(timestamp, (double)handler.getDataValue(bda), 0);
					
				case 1:
					return new Data(timestamp, (byte) 1, handler.getDataValue(bda), 0);
					
				case 2:
					return new Data(timestamp, (byte) 2, handler.getDataValue(bda), 0);
					
				case 3:
					return new Data(timestamp, (byte) 3, handler.getDataValue(bda), 0);
			}
		}
		
		// An attribute without a handler still yields a Data object, holding -99999.0 and a final
		// argument of 2 in place of the 0 passed on the paths above.
		return new Data(timestamp, -99999.0, 2);
	}
	
	/**
	 * Returns true only if a handler exists and val is not bad; in that case just the local
	 * attribute has changed, and the caller must still send it to the server.
	 */
	public static boolean setData(BasicDataAttribute bda, Data val) {
		Handler handler = handlers.get(bda.getClass());
		
		if (handler != null) {
			switch (handler.getDataType(bda)) {
				case 0:
					if (!val.isBad()) {
						// Scalar types take getDoubleValue, while the array and string types below
						// take the raw getValue object, which must be a double[] or a String to
						// pass the handler's cast.
						handler.setDataValue(bda, val.getDoubleValue());
						return true;
					}
				break;
				
				case 1:
				case 2:
				case 3:
					if (!val.isBad()) {
						handler.setDataValue(bda, val.getValue());
						return true;
					}
				break;
				
			}
		}
		
		return false;
	}
}
