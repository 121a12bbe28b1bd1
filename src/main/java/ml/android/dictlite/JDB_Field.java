/*
 * Holds one field's type, name, key flag and last decoded value: i_val is the integer value, or
 * for strings and blobs the offset into the record buffer, with d_len as the length.
 */
package ml.android.dictlite;

final class JDB_Field {
	byte d_type;
	String name;
	boolean is_key;
	int i_val;
	String s_val;
	int d_len;
}
