/*
 * Mirrors a named record store as string key-value pairs in an in-memory Hashtable, storing each
 * record as the text storeName:key:value. openStore loads every record into the table, getValue
 * reads only the table, and putValue updates the table and then rewrites the matching record or
 * appends a new one. The table is static, so all instances and getValue share it, and each
 * constructor call replaces it. openStore must run before putValue.
 */
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreCache {
	/**
	 * Once set, later openStore calls are ignored, even with another name.
	 */
	private boolean open = false;
	private String storeName;
	private RecordStore store;
	private static Hashtable cache;

	public RecordStoreCache() {
		cache = new Hashtable();
	}

	public final void openStore(String name) throws RecordStoreFullException,
			RecordStoreNotFoundException, RecordStoreException {
		if (open)
			return;
		this.storeName = name;
		// The true argument creates the store when it is missing.
		this.store = RecordStore.openRecordStore(this.storeName, true);		
		this.open = true;
		
		RecordEnumeration recEnum = this.store.enumerateRecords(null, null, true);
		while (recEnum.hasNextElement()) {
			int recordId = recEnum.nextRecordId();
			loadRecord(new String(this.store.getRecord(recordId)));
		}
		recEnum.destroy();
	}

	public final boolean storeExists(String name)
	{
		try
		{
			// Only tells whether the store exists: it is closed again and nothing is loaded.
			RecordStore.openRecordStore(name, false).closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
	/**
	 * The key lies between the first and second colon, and the value is everything after the
	 * second colon. "s:k:a:b" gives key "k" and value "a:b". A record starting with a colon or
	 * lacking a second one throws.
	 */
	private String loadRecord(String record) throws RecordStoreNotFoundException {
		if (cache == null) {
			cache = new Hashtable();
		}
		int start = record.indexOf(":");
		int end = record.indexOf(":", start + 1);
		String key;
		String value;
		if ((start > 0) && (end > start)) {
			key = record.substring(start + 1, end);
			value = record.substring(end + 1, record.length());
			cache.put(key, value);
			return key;
		}
		throw new RecordStoreNotFoundException(new StringBuffer()
				.append("Error record item:").append(record.getClass())
				.toString());
	}

	/**
	 * Records stay in the store; only the open handle and the table are released. getValue
	 * afterwards prints the resulting exception and returns null.
	 */
	public final void closeStore() {
		if (this.open)
			try {
				this.store.closeRecordStore();
				this.store = null;
				this.open = false;
				if (cache != null) {
					cache.clear();
				}
				cache = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private void appendRecord(String key, String value)
			throws RecordStoreNotOpenException, RecordStoreFullException,
			RecordStoreException {
		String record = new StringBuffer().append(this.storeName).append(":").append(key).append(":")
				.append(value).toString();
		this.store.addRecord(record.getBytes(), 0, record.getBytes().length);
		cache.put(key, value);
	}

	public final void putValue(String key, String value)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreFullException, RecordStoreException {
		// Relies on the table matching the store. The first record whose key matches is
		// overwritten, and if none matches, only the table changes.
		if (cache.containsKey(key)) {
			cache.put(key, value);
			RecordEnumeration recEnum = this.store.enumerateRecords(null, null, true);
			while (recEnum.hasNextElement()) {
				int recordId = recEnum.nextRecordId();
				String recordKey = parseKey(new String(this.store.getRecord(recordId)));
				if (key.equals(recordKey)) {
					String record = new StringBuffer().append(this.storeName)
							.append(":").append(key).append(":")
							.append(value).toString();
					byte[] data = record.getBytes();
					this.store.setRecord(recordId, data, 0, data.length);
					break;
				}
			}
			recEnum.destroy();
		} else {
			appendRecord(key, value);
		}
	}

	public static String getValue(String key)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		try {
			return (String) cache.get(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the same colon rule as loadRecord.
	 */
	private static String parseKey(String record)
			throws RecordStoreNotFoundException {
		int start = record.indexOf(":");
		int end = record.indexOf(":", start + 1);
		if ((start > 0) && (end > start)) {
			return record.substring(start + 1, end);
		}
		throw new RecordStoreNotFoundException(new StringBuffer()
				.append("Error record item:").append(record.getClass())
				.toString());
	}

	/**
	 * Bytes go through a String in the default encoding and come back through getBytes, so byte
	 * sequences that encoding cannot represent may not round-trip.
	 */
	public final void putBytes(String key, byte[] bytes)
			throws RecordStoreNotOpenException, RecordStoreFullException,
			RecordStoreException {
		putValue(key, new String(bytes));
	}

	public final byte[] getBytes(String key)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException {
		byte[] bytes = null;
		String value;
		if ((value = getValue(key)) != null) {
			bytes = value.getBytes();
		}
		return bytes;
	}
	
}
