/*
 * Reads one page asset: an unsigned 16-bit record count, one 16-bit byte delta per group of
 * sample_cnt records, then the records, each a 16-bit length followed by its bytes. load parses
 * the header and marks the start of the records; seek resets to that mark, skips straight to the
 * nearest sampled record, then steps record by record. Both keep owner.cur_rec equal to start_num
 * plus cur_rec, while JDB reads the record bytes itself through dis.
 */
package ml.android.dictlite;

import java.io.DataInputStream;
import java.io.InputStream;

final class JDB_Page {
	public InputStream is;
	public DataInputStream dis;
	public int rec_cnt;
	public int cur_rec;
	public int pg_num;
	public int start_num;
	int[] offs_ary;
	public JDB owner;

	public int load(InputStream fis, JDB db) {
		int cnt, i, offs;
		
		try {
			if (dis != null) {
				dis = null;
				is.close();
				is = null;
			}

			owner = db;
			is = fis;
			dis = new DataInputStream(fis);

			rec_cnt = dis.readUnsignedShort();
			// Rounds up, e.g. 130 records with sample_cnt 64 give 3 offsets.
			cnt = (rec_cnt + owner.sample_cnt - 1) / owner.sample_cnt;
			offs_ary = new int[cnt];
			
			// offs_ary[k] is the byte offset from the first record of record (k + 1) * sample_cnt.
			for (i = 0, offs = 0; i < cnt; i++) {
				offs += dis.readUnsignedShort();
				offs_ary[i] = offs;
			}

			cur_rec = 0;
			owner.cur_rec = start_num + cur_rec;

			dis.mark(0);
		} catch (Exception e) {
			return -1;
		}
		return rec_cnt;
	}

	public int seek(int rec_no) {
		int cnt;

		try {
			if (rec_no == cur_rec) {
				return 1;
			}
			if (rec_no >= rec_cnt) {
				return -1;
			}

			dis.reset();
			cur_rec = 0;
			// With sample_cnt 64 and rec_no 130, it skips offs_ary[1] bytes to reach record 128,
			// then skips two whole records.
			cnt = rec_no / owner.sample_cnt;
			if (cnt > 0) {
				dis.skip(offs_ary[cnt - 1]);
			}
			cur_rec = cnt * owner.sample_cnt;

			while (cur_rec < rec_no) {
				cnt = dis.readUnsignedShort();
				dis.skip(cnt);
				cur_rec++;
			}

			owner.cur_rec = cur_rec + start_num;
		} catch (Exception e) {
			return -9;
		}
		
		return 1;
	}
}
