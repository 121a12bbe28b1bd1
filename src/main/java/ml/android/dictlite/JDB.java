/*
 * Reads a read-only, record-oriented database stored as Android assets. openDB parses the header
 * asset fn.jdb (field list, per-page record counts and a sampled key index), then keeps only the
 * page asset fn.0, fn.1, ... holding the current record open in one shared JDB_Page. A key seek
 * binary-searches the sampled index for a starting record, gotoRec loads that page and skips to
 * the record, and readFields decodes records one by one into fd_buf and fields. openDB must
 * succeed before anything else; cur_rec, is_eof, fd_buf and fields describe the last position and
 * record and are overwritten by each read.
 */
package ml.android.dictlite;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class JDB {
	public static final String JDB_CHARSET = "BIG5";

	public static final int D_TYPE_BYTE = 1;
	public static final int D_TYPE_SMALLINT = 2;
	public static final int D_TYPE_INT = 3;
	public static final int D_TYPE_STR = 5;
	public static final int D_TYPE_BLOB = 6;

	// placeholder XOR key, must match the key the data files were built with
	public static final byte[] str_xor = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Length of the repeating key cycle that xorBuf walks through.
	 */
	public static final int xstr_len = str_xor.length;

	/**
	 * Number of page assets; page i is read from base_fn + "." + i.
	 */
	public int pg_cnt;
	public int rec_cnt;
	public int cur_rec;
	public int idx_buf_sz;
	/**
	 * Largest record size in bytes, which sizes fd_buf, so every record must fit in it.
	 */
	public int max_rec_sz;
	public int fd_cnt;
	public JDB_Field[] fields;
	public byte[] fd_buf;
	public JDB_Page main_pg;
	public int cur_pg;
	public String base_fn;
	private AssetManager asset_mgr;
	private InputStream fis;
	private DataInputStream dis;
	private int[] pgRecStart;
	public int sample_cnt;
	/**
	 * For string keys, offsets into idxBuf of each sample's length byte; for numeric keys, the
	 * sample key values themselves.
	 */
	private int[] idxAry;
	private byte[] idxBuf;
	public byte key_type;
	public int key_fd_idx;
	public boolean is_eof;
	/**
	 * Record number where the last seekByteBuf began its linear scan, that is, the chosen sample
	 * index times sample_cnt.
	 */
	public int binSrchRecNo;

	/**
	 * Closes only the header stream, leaving the open page in main_pg untouched, and returns -2 so
	 * header checks can fail with a single return statement.
	 */
	private int tryCloseFile() {
		try {
			if (fis != null) {
				dis = null;
				fis.close();
				fis = null;
			}
		} catch (Exception e) {
		}
		return -2;
	}

	/**
	 * Returns pg_cnt on success, -2 when a header check fails, and -1 on an exception or when page
	 * 0 cannot be loaded; the header stream is closed on every path.
	 */
	public int openDB(AssetManager a_mgr, String fn) {
		int cnt, i, l, tmp, p;
		byte[] tmp_buf = new byte[200];

		asset_mgr = a_mgr;
		base_fn = fn;

		key_type = 0;
		
		try {
			fis = a_mgr.open(fn + ".jdb");
			dis = new DataInputStream(fis);

			// The header must begin with this exact 16-bit value.
			if (dis.readUnsignedShort() != 0x3849) {
				return tryCloseFile();
			}

			pg_cnt = dis.readUnsignedShort();
			if (pg_cnt == 0) {
				return tryCloseFile();
			}

			rec_cnt = dis.readInt();
			idx_buf_sz = dis.readInt();
			sample_cnt = dis.readUnsignedShort();
			max_rec_sz = dis.readUnsignedShort();

			fd_cnt = dis.readUnsignedByte();
			if (fd_cnt < 1) {
				return tryCloseFile();
			}

			key_fd_idx = dis.readUnsignedByte();
			if (key_fd_idx >= fd_cnt) {
				return tryCloseFile();
			}

			fd_buf = new byte[max_rec_sz];

			fields = new JDB_Field[fd_cnt];
			for (i = 0; i < fd_cnt; i++) {
				fields[i] = new JDB_Field();

				fields[i].d_type = dis.readByte();
				l = dis.readUnsignedByte();
				// Names are limited to 200 bytes because they are read into the 200-byte tmp_buf.
				if (l == 0 || l > 200) {
					return tryCloseFile();
				}
				dis.readFully(tmp_buf, 0, l);
				fields[i].name = new String(tmp_buf, 0, l, JDB_CHARSET);

				fields[i].is_key = i == key_fd_idx;
				if (i == key_fd_idx) {
					key_type = fields[i].d_type;
				}
			}

			pgRecStart = new int[pg_cnt];
			pgRecStart[0] = 0;
			// The header stores record counts for every page but the last; summing them gives each
			// page's first global record, e.g. counts 100 and 80 give starts 0, 100 and 180 for
			// three pages.
			for (i = 1, tmp = 0; i < pg_cnt; i++) {
				tmp += dis.readUnsignedShort();
				pgRecStart[i] = tmp;
			}

			// index buffer
			
			cnt = rec_cnt / sample_cnt;
			// One sample per sample_cnt records, rounded down, e.g. 1000 records with sample_cnt
			// 64 give 15 samples; a zero sample_cnt throws and is reported as -1.
			idxAry = new int[cnt];

			// String samples are stored as a length byte followed by that many bytes, so each
			// offset is the previous one plus 1 plus the previous length, e.g. a length-3 entry at
			// 0 puts the next at 4.
			if (key_type == D_TYPE_STR) {
				p = 0;
				idxBuf = new byte[idx_buf_sz];
				dis.readFully(idxBuf);
				xorBuf(idxBuf, idx_buf_sz);
				for (i = 0; i < cnt; i++) {
					idxAry[i] = p;
					p += 1 + (idxBuf[p] & 0xFF);
					if (p > idx_buf_sz) {
						return tryCloseFile();
					}
				}
			} else {
				// Numeric samples are read directly as values; any other key type leaves idxAry
				// filled with zeros.
				for (i = 0; i < cnt; i++) {
					switch (key_type) {
					case D_TYPE_BYTE:
						idxAry[i] = dis.readUnsignedByte();
						break;
					case D_TYPE_SMALLINT:
						idxAry[i] = dis.readUnsignedShort();
						break;
					case D_TYPE_INT:
						idxAry[i] = dis.readInt();
						break;
					}
				}
			}
			cur_pg = -1;
			if (loadNewPage(0) < 0) {
				tryCloseFile();
				return -1;
			}
		} catch (Exception e) {
			tryCloseFile();
			return -1;
		}

		tryCloseFile();
		return pg_cnt;
	}

	public void closeDB() {
		idxBuf = null;
		fd_buf = null;
		tryCloseFile();
		try {
			main_pg.is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes fields in declaration order from buf at idx: a string ends at the next zero byte,
	 * and i_val holds its offset and d_len its length; a blob has a two-byte big-endian length and
	 * i_val points at its data; the integer types are big-endian unsigned byte, unsigned short and
	 * signed int. Returns false when decoding runs past the buffer.
	 */
	public final boolean cvtFields(byte[] buf, int idx, boolean cvt_str) {
		int sz, idx2;

		try {
			for (int i = 0; i < fd_cnt; i++) {
				switch (fields[i].d_type) {
				case D_TYPE_STR:
					fields[i].i_val = idx;
					// scanByteAry searches to the end of the whole buffer, not just this record,
					// for the terminating zero.
					sz = scanByteAry(buf, idx, 0);
					fields[i].d_len = sz;
					// When cvt_str is false s_val keeps whatever string the previous conversion
					// left in it.
					if (cvt_str) {
						fields[i].s_val = new String(buf, idx, sz, JDB_CHARSET);
					}
					idx += sz + 1;
					break;
				case D_TYPE_BLOB:
					sz = (buf[idx++] & 0xFF);
					sz = sz << 8 | (buf[idx++] & 0xFF);
					fields[i].i_val = idx;
					fields[i].d_len = sz;
					idx += sz;
					break;
				case D_TYPE_BYTE:
					fields[i].i_val = (buf[idx++] & 0xFF);
					break;
				case D_TYPE_SMALLINT:
					sz = (buf[idx++] & 0xFF);
					fields[i].i_val = (sz << 8 | (buf[idx++] & 0xFF));
					break;
				case D_TYPE_INT:
					fields[i].i_val = byteAryToInt(buf, idx);
					idx += 4;
					break;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public final boolean cvtCurFields() {
		return cvtFields(fd_buf, 0, true);
	}

	// main read function.
	public final int readFields(boolean cvt_str) {
		int sz;

		try {
			sz = main_pg.dis.readUnsignedShort();
			main_pg.dis.readFully(fd_buf, 0, sz);
			xorBuf(fd_buf, sz);
			sz = cvtFields(fd_buf, 0, cvt_str) ? 1 : -1;

			// Global cur_rec advances here only within a page; loading the next page resets it to
			// that page's start_num through JDB_Page.load.
			main_pg.cur_rec++;
			if (main_pg.cur_rec >= main_pg.rec_cnt) {
				if (main_pg.pg_num >= pg_cnt - 1) {
					// Past the final record the reader is rewound onto the last record so gotoRec
					// and next still work, while fields keep the last decoded record.
					gotoRec(rec_cnt - 1);
					is_eof = true;
					return 0;
				} else {
					loadPage(main_pg.pg_num + 1, true);
				}
			} else {
				cur_rec++;
			}
		} catch (Exception e) {
			return -9;
		}
		return sz;
	}

	/**
	 * Reuses the single JDB_Page, whose load closes the previous page stream, and returns the
	 * page's record count, -1 for an out-of-range page or -9 when the asset cannot be opened.
	 */
	private int loadNewPage(int pg_num) {
		try {
			if (main_pg == null) {
				main_pg = new JDB_Page();
			}
			if (pg_num >= 0 && pg_num < pg_cnt) {
				main_pg.start_num = pgRecStart[pg_num];
				main_pg.pg_num = pg_num;
				cur_pg = pg_num;
				return main_pg.load(asset_mgr.open(base_fn + '.' + pg_num,
						AssetManager.ACCESS_RANDOM), this);
			} else {
				return -1;
			}
		} catch (Exception e) {
			cur_pg = -1;
			return -9;
		}
	}

	/**
	 * A request for the page already loaded only rewinds it when seek_first is set, instead of
	 * reopening the asset.
	 */
	private int loadPage(int pg_num, boolean seek_first) {
		if (main_pg.pg_num == pg_num) {
			if (seek_first) {
				main_pg.seek(0);
			}
			return main_pg.rec_cnt;
		} else {
			return loadNewPage(pg_num);
		}
	}

	/**
	 * Positions the reader before rec_no without reading it; returns false when rec_no is past the
	 * end or the page cannot be loaded or sought.
	 */
	public boolean gotoRec(int rec_no) {
		int i, pg;
		is_eof = false;
		
		if (rec_no == (main_pg.start_num + main_pg.cur_rec)) {
			return true;
		}
		
		if (rec_no >= rec_cnt) {
			return false;
		}
		
		pg = -1;
		// Finds the page whose start is the last one not greater than rec_no, e.g. starts 0, 100,
		// 180 put record 150 on page 1; if no later start exists, including when there is only one
		// page, the last page is used.
		for (i = 1; i < pg_cnt; i++) {
			if (rec_no == pgRecStart[i]) {
				pg = i;
				break;
			} else if (rec_no < pgRecStart[i]) {
				pg = i - 1;
				break;
			}
		}
		if (pg < 0) {
			pg = pg_cnt - 1;
		}

		if (loadPage(pg, false) < 0) {
			return false;
		} else {
			cur_rec = rec_no;
			return main_pg.seek(rec_no - main_pg.start_num) >= 0;
		}
	}

	// binary search of the sampled key index for buf
	public final int binSearchBuf(byte[] buf, int b_len, int imin, int imax) {
		int imid = (imin + imax) / 2;

		int offs = idxAry[imid];
		int rtn = compareBuf(buf, 0, b_len, idxBuf, offs + 1,
				(idxBuf[offs] & 0xFF));

		if (rtn < 0) {
			if (imin >= imid) {
				if (imid > 0) {
					return imid - 1;
				} else {
					return 0;
				}
			} else {
				return binSearchBuf(buf, b_len, imin, (imid - 1));
			}
		} else if (rtn > 0) {
			if (imax <= imid) {
				return imax;
			} else {
				return binSearchBuf(buf, b_len, (imid + 1), imax);
			}
		} else {
			while (imid > 0) {
				offs = idxAry[imid - 1];
				rtn = compareBuf(buf, 0, b_len, idxBuf, offs + 1,
						(idxBuf[offs] & 0xFF));
				if (rtn > 0)
					break;
				else
					--imid;
			}
			return imid;
		}
	}

	/**
	 * An empty key simply reads record 0. Otherwise it scans forward from the sampled start until
	 * the key field, compared case-insensitively with non-alphanumeric ASCII removed, is at least
	 * buf; the match is then in fd_buf and fields, and the reader sits after it.
	 */
	public int seekByteBuf(byte[] buf) {
		int b_len = buf.length;

		if (b_len == 0) {
			gotoRec(0);
			readFields(false);
			return 1;
		}

		int rec_no = binSearchBuf(buf, b_len, 0, idxAry.length - 1) * sample_cnt;
		binSrchRecNo = rec_no;
		gotoRec(rec_no);
		while (!is_eof) {
			if (readFields(false) < 0) {
				return -9;
			}
			if (compareTrimmedBufCI(buf, 0, b_len, fd_buf,
					fields[key_fd_idx].i_val, fields[key_fd_idx].d_len) <= 0) {
				break;
			}
		}

		return 1;
	}

	/**
	 * Assumes idxAry holds ascending integer keys; returns the first sample equal to key, else the
	 * last one below it, or 0 when key is below them all.
	 */
	public final int binSearchInt(int key, int imin, int imax) {
		if (imin > imax) {
			return imax < 0 ? 0 : imax;
		}
		// With samples 10, 20, 30 and key 25, mid 20 is lower, then 30 is higher, the range
		// empties with imax 1, and 1 is returned.
		int imid = (imin + imax) / 2;
		if (idxAry[imid] > key) {
			return binSearchInt(key, imin, (imid - 1));
		} else if (idxAry[imid] >= key) {
			// found
			while (imid > 0) {
				if (idxAry[imid - 1] >= key) {
					--imid;
				} else {
					break;
				}
			}
			return imid;
		} else {
			return binSearchInt(key, (imid + 1), imax);
		}
	}

	/**
	 * Same approach as seekByteBuf for integer keys: start at the chosen sample, then read until
	 * the key field reaches val or the data ends.
	 */
	public int seekInt(int val) {
		int rec_no = binSearchInt(val, 0, idxAry.length - 1) * sample_cnt;
		gotoRec(rec_no);
		while (!is_eof) {
			if (readFields(false) < 0) {
				return -9;
			}
			if (val <= fields[key_fd_idx].i_val) {
				break;
			}
		}
		return 1;
	}

	public int seekStr(String s, boolean pure_eng) {
		try {
			// With pure_eng the key is cut to lowercase ASCII letters and digits before being
			// encoded as Big5 bytes; -1 is returned if encoding or seeking throws.
			byte[] s_buf = (pure_eng ? trimOther(s) : s).getBytes(JDB_CHARSET);
			return seekByteBuf(s_buf);
		} catch (Exception e) {
			Log.e("MYAPP", "exception", e);
		}
		return -1;
	}

	public boolean first() {
		return gotoRec(0);
	}

	/**
	 * Moves to the record after cur_rec without reading it.
	 */
	public boolean next() {
		return gotoRec(cur_rec + 1);
	}

	public static final int byteAryToInt(byte[] b, int offs) {
		int l = (b[offs++] & 0xFF);
		l = (l << 8) | (b[offs++] & 0xFF);
		l = (l << 8) | (b[offs++] & 0xFF);
		l = (l << 8) | (b[offs++] & 0xFF);
		return l;
	}

	/**
	 * Returns the distance from offs to the first byte equal to val, or to the end of the buffer
	 * when there is none.
	 */
	public static final int scanByteAry(byte[] buf, int offs, int val) {
		int i, l;

		l = buf.length;
		for (i = offs; i < l; i++) {
			if ((buf[i] & 0xFF) == val) {
				return (i - offs);
			}
		}
		return (l - offs);
	}

	public static final String bufToStr(byte[] buf) {
		try {
			return new String(buf, JDB_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Applies the key cyclically from the start of buf, so data must be decoded from its first
	 * byte; the same call both encodes and decodes.
	 */
	public static final void xorBuf(byte[] buf, int len) {
		int i, j = 0;
		for (i = 0; i < len; i++) {
			buf[i] ^= str_xor[j++];
			j %= xstr_len;
		}
	}

	/**
	 * Compares unsigned bytes, lowering ASCII capitals only in buf2, so buf1 is expected to be
	 * lowercase already. last_chi marks the latest byte in buf2 with its high bit set, treated as
	 * a Big5 lead byte; the byte right after it is its trail byte and is never case-folded. When
	 * one buffer is a prefix of the other, the shorter sorts first.
	 */
	public static final int compareBufCI(byte[] buf1, int offs1, int l1,
			byte[] buf2, int offs2, int l2) {
		int tmp1, tmp2, i, last_chi = -2;

		for (i = 0; i < l1 && i < l2; i++) {
			if (last_chi >= 0) {
				if (i > last_chi + 1) {
					last_chi = -2;
					if (buf2[i + offs2] < 0) {
						last_chi = i;
					}
				}
			} else {
				if (buf2[i + offs2] < 0) {
					last_chi = i;
				}
			}
			if (buf1[i + offs1] != buf2[i + offs2]) {
				tmp1 = (buf1[i + offs1] & 0xFF);
				tmp2 = (buf2[i + offs2] & 0xFF);
				if (i != (last_chi + 1)) {
					// not the trail byte of a big5 char, may be english
					if (tmp2 >= 0x41 && tmp2 < 0x5B) {
						tmp2 += 0x20; // lowercase
					}
				}
				if (tmp1 != tmp2) {
					return tmp1 > tmp2 ? 1 : -1;
				}
			}
		}
		if (l1 == l2) {
			return 0;
		} else if (l1 > l2) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Plain lexicographic order on unsigned bytes with a shorter prefix sorting first, e.g. ab
	 * against abc gives -1.
	 */
	public static final int compareBuf(byte[] buf1, int offs1, int l1,
			byte[] buf2, int offs2, int l2) {
		int tmp1, tmp2, i;

		for (i = 0; i < l1 && i < l2; i++) {
			if (buf1[i + offs1] != buf2[i + offs2]) {
				tmp1 = (buf1[i + offs1] & 0xFF);
				tmp2 = (buf2[i + offs2] & 0xFF);
				if (tmp1 != tmp2) {
					return tmp1 > tmp2 ? 1 : -1;
				}
			}
		}
		if (l1 == l2) {
			return 0;
		} else if (l1 > l2) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Bytes with the high bit set are ignored; true if any ASCII byte in the range is not a letter
	 * or digit.
	 */
	public static boolean hasOtherCh(byte[] buf, int offs, int len) {
		for (byte c; len-- > 0; offs++) {
			c = buf[offs];
			if (c < 0) {
				continue;
			} else if (c < '0' || c > '9' && c < 'A' || c > 'Z' && c < 'a'
					|| c > 'z') {
				return true;
			}
		}
		return false;
	}

	public static int compareTrimmedBufCI(byte[] buf1, int offs1, int l1,
			byte[] buf2, int offs2, int l2) {
		byte c;
		byte[] tmp_buf;
		int i, j;

		// The filtered copy keeps only ASCII letters and digits, so high-bit bytes are dropped too
		// whenever any punctuation or space is present.
		if (hasOtherCh(buf2, offs2, l2)) {
			tmp_buf = new byte[l2];
			for (i = 0, j = 0; i < l2; i++) {
				c = buf2[offs2 + i];
				if (c < '0' || c > '9' && c < 'A' || c > 'Z' && c < 'a'
						|| c > 'z') {
					continue;
				}
				tmp_buf[j++] = c;
			}
			buf2 = tmp_buf;
			offs2 = 0;
			l2 = j;
		}

		return compareBufCI(buf1, offs1, l1, buf2, offs2, l2);
	}

	public static boolean notEngStr(String s) {
		int i, l;
		l = s.length();
		for (i = 0; i < l; i++) {
			if (s.charAt(i) > 127) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps only ASCII letters and digits, lowering capitals, e.g. "Ab-1" becomes "ab1".
	 */
	public static String trimOther(String s) {
		String rtn_s = "";
		char c;
		int i = 0, l;

		l = s.length();
		for (i = 0; i < l; i++) {
			c = s.charAt(i);
			if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9') {
				rtn_s += c;
			} else if (c >= 'A' && c <= 'Z') {
				c += 0x20;
				rtn_s += c;
			}
		}

		return rtn_s;
	}

	/**
	 * Diagnostic for string indexes: lists each adjacent sample pair whose offset reaches the last
	 * byte of idxBuf or that is not strictly ascending, and returns an empty string when none are
	 * found.
	 */
	public final String chkIdxAry() {
		int offs1, len, i;
		int offs2;
		String rtn_s = "";

		int maxOffs = idxBuf.length - 1;
		len = idxAry.length;
		for (i = 0; i < len - 1; i++) {
			offs1 = idxAry[i];
			offs2 = idxAry[i + 1];
			if (offs1 >= maxOffs || offs2 >= maxOffs) {
				rtn_s += i + ",offs1:" + offs1 + "," + offs2;
			} else if (compareBuf(idxBuf, offs1 + 1, (idxBuf[offs1] & 0xFF),
					idxBuf, offs2 + 1, (idxBuf[offs2] & 0xFF)) >= 0) {
				rtn_s += i + ",order:" + offs1 + "," + offs2;
			}
		}
		return rtn_s;
	}
}
