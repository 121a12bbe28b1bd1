/*
 * Turns one raw dictionary explanation into a styled SpannableStringBuilder for display.
 * getExplainText splits the text at control characters into a dictionary part, an optional allUse
 * section and an optional comp section. It passes each part to its add method, and those methods
 * append header and body lines with colour and typeface spans. addDictPart needs tf_phon set
 * beforehand.
 */
package ml.android.dictlite;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class DictDB {
	public Typeface tf_phon;

// constants
	public static final int dict_sep = 1;
	public static final int field_sep = 2;
	public static final int allUse_sep = 3;
	public static final int comp_sep = 4;
	public static final String[] wd_type = {"..","n","v","adj","adv","..","conj",
		"int","pron","prep","aux","prefix","suffix","abbr"};
	public static final String[] exp_type = {"萬用字典","電腦字典","近似(同義)字","反義字","例句","另類趣解"};
	// function code
	public static String getWdType(int w_type) {
		// The type code is a character offset by 32; e.g. code 34 gives index 2, "<v>", and codes
		// below 32 or past the table fall back to index 0.
		w_type -= 32;
		if (w_type < 0) w_type = 0;
		if(w_type >= wd_type.length) w_type = 0;
		return "<"+wd_type[w_type]+">";
	}
	//utils
	public static String vBracket(String s) {
		return '['+s+']';
	}
	public final void addDictPart(String s,SpannableStringBuilder mWord) {
		String w_type,phon,tmp_stmp;
		int p1,p2;
		while(s.length() > 0) {
			w_type = getWdType(s.charAt(0)); //w_type
			// Each entry is a type char, then the phoneme up to field_sep, then text up to
			// dict_sep; p2 is taken before s is cut, and stays valid in tmp_stmp because both
			// start at index 0.
			p2 = s.indexOf(field_sep); //one rec.
			phon = s.substring(1,p2); //phoneme
			
			p1 = s.indexOf(dict_sep); //exp list
			if(p1 >= 0) {
				tmp_stmp = s.substring(0,p1);
				s = s.substring(p1+1);   //skip dict_sep
			}
			else {
				tmp_stmp = s;
				s = "";
			}
			// processing
			mWord.append(w_type+"\u3000");
			p1 = mWord.length();
			mWord.append(vBracket(phon)+'\n');
			// With p1 at the '[' the phoneme spans p1+1 to p1+1+len, and the white span below also
			// covers both brackets.
			mWord.setSpan(new CustomTypefaceSpan("monospace", tf_phon), 
					p1+1, p1+1+phon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mWord.setSpan(new ForegroundColorSpan(Color.WHITE), p1, phon.length()+p1+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tmp_stmp = tmp_stmp.substring(p2+1);
			mWord.append(tmp_stmp+'\n');
		} //while
	}
	public final  void addAllUsePart(String tmp,SpannableStringBuilder mWord) {
		String tmp_stmp,hdr;
		int p1,hdr_pos;
		//allUse_sep
		while(tmp.length() > 0) {
			// Each item is an optional label ending in field_sep that is appended to the
			// exp_type[0] header, then a body ending in field_sep or at the end of the text.
			p1 = tmp.indexOf(field_sep);
			hdr = exp_type[0];
			if(p1 >= 0) {
				hdr += ","+tmp.substring(0,p1);
				tmp = tmp.substring(p1+1);
			}
			hdr = "<"+hdr+">";
			p1 = tmp.indexOf(field_sep);
			if (p1 < 0) {  // no seps
				tmp_stmp = tmp;
				tmp = "";
			}
			else {
				tmp_stmp = tmp.substring(0,p1);
				tmp = tmp.substring(p1+1);
			}
			hdr_pos = mWord.length();
			mWord.append(hdr+'\n'+tmp_stmp+'\n');
			mWord.setSpan(new ForegroundColorSpan(Color.CYAN), hdr_pos, hdr.length()+hdr_pos, 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	public static final void  addCompPart(String tmp,SpannableStringBuilder mWord) {
		String hdr;
		int p1,hdr_pos;
	//comp_sep
		hdr_pos = mWord.length();
		// A single section: an optional label up to the first field_sep joins the exp_type[1]
		// header, and the rest is the body, appended with no trailing newline.
		hdr = exp_type[1];
		p1 = tmp.indexOf(field_sep);
		if (p1 >= 0) {
			hdr += ","+tmp.substring(0,p1);
			tmp = tmp.substring(p1+1);
		}
		hdr = "<"+hdr+">";
		mWord.append(hdr+'\n'+tmp);
		mWord.setSpan(new ForegroundColorSpan(Color.CYAN), hdr_pos, hdr.length()+hdr_pos, 
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	// main
	public final SpannableStringBuilder getExplainText(String e_word,String explain) {
		SpannableStringBuilder mWord = new SpannableStringBuilder();
		mWord.append(e_word+'\n'); //first part
		mWord.setSpan(new ForegroundColorSpan(Color.WHITE), 0, e_word.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int dic_str_end,ea_pos,cp_pos;
		// search allUse & comp part
			dic_str_end = explain.length();
			cp_pos = explain.indexOf(comp_sep);  //find_forward
			if(cp_pos >= 0) dic_str_end = cp_pos;
			ea_pos = explain.indexOf(allUse_sep);  //find_forward
			if(ea_pos >= 0) dic_str_end = ea_pos;
			else if(cp_pos >= 0)	dic_str_end = cp_pos;
			// If comp_sep comes before allUse_sep, both are ignored and the whole text is treated
			// as dictionary entries.
			if(cp_pos > 0 && ea_pos > cp_pos) {
				cp_pos = -1;ea_pos = -1;
				dic_str_end = explain.length();
			}
			if(dic_str_end >= 0) {
				addDictPart(explain.substring(0,dic_str_end),mWord);
			}
			if(ea_pos >= 0) {
				if(cp_pos >= 0) {
					dic_str_end = cp_pos;
				}
				else {
					dic_str_end = explain.length();
				}
				addAllUsePart(explain.substring(ea_pos+1, dic_str_end),mWord);
			}
			if(cp_pos >= 0) {
				addCompPart(explain.substring(cp_pos+1),mWord);
			}
		return mWord;
	}
}
