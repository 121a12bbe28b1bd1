/*
 * Implements the main lookup screen. Each edit of the input field runs srchText, which seeks ml_db
 * to the typed word. setFieldText then fills the list with a window of up to disp_cnt records and
 * caches each record as "word\nexplanation" in dic_cache, so a tap can render it through
 * DictDB.getExplainText. Text-to-speech is created only after the dictionary opens, and its init
 * result sets noTTS and the speak button. The content font size is changed from the menu, saved
 * under PREF/KEY_FNT_SIZE and reapplied in onCreate.
 */
package ml.android.dictlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import java.util.ArrayList;
import java.util.Locale;

public class DictActivity extends Activity implements OnInitListener {
	protected static final int MENU_HELP = 1;
	protected static final int MENU_QUIT = 2;
	protected static final int MENU_INC_SIZE = 3;
	protected static final int MENU_DEC_SIZE = 4;
	protected static final int MENU_INC_SIZE_M = 5;
	protected static final int MENU_DEC_SIZE_M = 6;
	private JDB ml_db;
	public DictDB dic;
	public final static  String PREF = "DICTLITE";
	public final static  String KEY_FNT_SIZE = "FNT_SIZE";

	public int screen_w,screen_h;
	public float xdpi, ydpi; //dots per inch

	/**
	 * disp_from_rec is recomputed by setFieldText from ml_db.cur_rec, and srch_cnt counts
	 * setFieldText calls so btnNextClick does nothing until a first search has filled the list.
	 */
	public int disp_cnt; //no. rec. to display
	public int disp_from_rec; //starting rec. to display
	public int srch_cnt;

	// TTS obect
	private TextToSpeech mTts;

	//UI widget
	private EditText fdInput;
	private TextView fdContent;
	private Button btnSpeak;
	private ListView listView;
	private ArrayAdapter<String> mAdapter;
	/**
	 * mStrings (list labels) and dic_cache (full entries) are cleared and filled together, so a
	 * list position indexes both.
	 */
	private ArrayList<String> mStrings = new ArrayList<String>();
	private ArrayList<String> dic_cache = new ArrayList<String>();
	/**
	 * Starts false and is set in onInit, or in onCreate when no engine is created, so speakWord
	 * attempts speech before TTS init reports back.
	 */
	private boolean noTTS = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViews();
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    SharedPreferences settings = getSharedPreferences(PREF, Context.MODE_PRIVATE);
	    int sz = settings.getInt(KEY_FNT_SIZE, 0);
	    // The default 0 and out-of-range values keep the size from the layout; only stored pixel
	    // sizes 5..99 are applied.
	    if(sz > 4 && sz < 100) {
	    	fdContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)sz);
	    }
		mTts = null;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screen_w = metrics.widthPixels;
		screen_h = metrics.heightPixels;
		xdpi = metrics.xdpi;  //dots per inch
		ydpi = metrics.ydpi;
		disp_cnt = 24;
		mAdapter = new ArrayAdapter<String>(this, R.layout.mylist, mStrings);
        // Bind to our new Adapter.
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listItemClicked(view, position, false);
			}
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    		public boolean onItemLongClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			listItemClicked(view, position, true);
    			return true;
    		}
        });
		// create dictionary stuff
		dic = new DictDB();
		// Must be set before any getExplainText call, because addDictPart applies this typeface to
		// phoneme text.
		dic.tf_phon = Typeface.createFromAsset(getAssets(), "fonts/mlphoneme.ttf");
		// Open ML dictionary db
		ml_db = new JDB();
		// A negative result leaves ml_db null and no TextToSpeech is created, so speech is off.
		if(ml_db.openDB(getAssets(), "dic") < 0) { //failed open dic (JDB)
     		ml_db = null;
     		noTTS = true;
		}
		else {
			// Initialisation is asynchronous; this activity receives the result in onInit.
			mTts = new TextToSpeech(this, this);
		}
	}

	@Override
	public void onDestroy() {
		if(dic != null) {
			dic = null;
		}
		if(ml_db != null) {
			ml_db.closeDB();
			ml_db = null;
		}
		if(mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		super.onDestroy();
	}

	private void msgDlg(CharSequence title,CharSequence msg){
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(R.string.ok_label,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}
		)
		.show();
	}

	public void resetFntSize(int sz_chg) {
		// getTextSize is in pixels, matching the COMPLEX_UNIT_PX used to set and store it; e.g. 20
		// with +6 gives 26, and 10 with -6 gives 4, which is clamped up to 8.
		int fsize = (int)fdContent.getTextSize();
		fsize += sz_chg;
		if(fsize > 100) fsize = 100;
		if(fsize < 8 ) fsize = 8;
		fdContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)fsize);
		SharedPreferences settings = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// commit writes the preference synchronously before returning.
		settings.edit().putInt(KEY_FNT_SIZE, fsize).commit();
	}

	// create menu items (app)
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HELP, 0, R.string.prog_help).  setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_QUIT, 0, R.string.end_prog).  setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, MENU_INC_SIZE, 0, R.string.inc_fnt_size).  setIcon(android.R.drawable.ic_menu_zoom);
		menu.add(0, MENU_INC_SIZE_M, 0, R.string.inc_fnt_size_m).  setIcon(android.R.drawable.ic_menu_zoom);
		menu.add(0, MENU_DEC_SIZE, 0, R.string.dec_fnt_size).  setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, MENU_DEC_SIZE_M, 0, R.string.dec_fnt_size_m).  setIcon(android.R.drawable.ic_menu_view);
		return super.onCreateOptionsMenu(menu);
	}
	// menu items clicked
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_HELP:
				msgDlg(item.getTitle(),getText(R.string.help_text));
				break;
			case MENU_QUIT:
				finish();
				break;
			case MENU_INC_SIZE:
				resetFntSize(1);
				break;
			case MENU_INC_SIZE_M:
				resetFntSize(6);
				break;
			case MENU_DEC_SIZE:
				resetFntSize(-1);
				break;
			case MENU_DEC_SIZE_M:
				resetFntSize(-6);
				break;
			default:;
		}
		return super.onOptionsItemSelected(item);
	}

	private final boolean speakWord(String e_word) {
		boolean do_ok = true;
	    if(!noTTS) {
	    	// QUEUE_FLUSH drops any speech still playing so only the latest word is heard.
	    	mTts.speak(e_word, TextToSpeech.QUEUE_FLUSH, null); 
	    }
	    else do_ok = false;
	    return do_ok;
	}
	//-------------------------------------------------------
	// UI
	//-------------------------------------------------------
	// speak current fdInput word
	public void btnSpeakClick(View v){
		speakWord(fdInput.getText().toString());
	}

	public void btnPrevClick(View v){
		if(ml_db == null) return; //dictionary not open
		// Steps back one window, clamped at record 0; e.g. 10 - 24 = -14 becomes 0, then
		// setFieldText re-derives disp_from_rec from the record reached.
		disp_from_rec -= disp_cnt;
		if(disp_from_rec < 0) disp_from_rec = 0;
		ml_db.gotoRec(disp_from_rec);
		ml_db.readFields(true);
		setFieldText();
	}
	public void btnNextClick(View v){
		// Continues from wherever the previous setFieldText loop left ml_db, which is just past
		// the shown window.
		if(srch_cnt != 0) {
			setFieldText();
		}
	}
	public void btnClearClick(View v){
		fdInput.setText("");
	}
	public void btnHideKbdClick(View v){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fdInput.getWindowToken(), 0);
	}


	@Override
	// Implements TextToSpeech.OnInitListener.
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Set preferred language to US english.
			int result = mTts.setLanguage(Locale.US);
			// Missing voice data and an unsupported language both disable speech like a failed
			// init does.
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				noTTS = true;
			} 
			else {
				noTTS = false;
			}
		} 
		else {
			noTTS = true;
		}
		btnSpeak.setEnabled(!noTTS);
	}
	//----------------------------------------------------------------
	//Dictionary related
	private final void listItemClicked(View view,int position,boolean long_click) {
		// Guards against a position outside the cached window.
		if(position >= 0 && position < dic_cache.size()) {
			String exp = dic_cache.get(position);
			// Entries without a newline are ignored; the text before it is the headword, the rest
			// is the raw explanation.
			int p = exp.indexOf('\n');
			if(p >= 0) {
				String e_word = exp.substring(0,p);
				if(long_click) {
					// Putting the word into the input fires the text watcher, which starts a new
					// search for it.
					fdInput.setText(e_word);
				}
				else {
					exp = exp.substring(p+1);
					// Any exception while building the explanation is swallowed and the previous
					// content stays shown.
					try {
						fdContent.setText(dic.getExplainText(e_word,exp),
							BufferType.SPANNABLE);
					}
					catch(Exception e) {
					}
				}
			}
		}
	}

	public final void setFieldText() {
		SpannableStringBuilder so;
		String e_word;
		String srch_str = fdInput.getText().toString();
		int i,cnt;
		boolean data_shown = false;

		// Starts the window one record before the current one, clamped at 0.
		disp_from_rec = ml_db.cur_rec - 1;
		if(disp_from_rec < 0) disp_from_rec = 0;
		cnt = disp_cnt; //start from here
		// Near the end the window shrinks; e.g. rec_cnt 100 and disp_from_rec 90 give cnt 10, or
		// just 1 when ml_db.is_eof is set.
		if(disp_from_rec+cnt > ml_db.rec_cnt) { //if hit eof
			if(ml_db.is_eof) cnt = 1;
			else {
				cnt = ml_db.rec_cnt - disp_from_rec;
			}
		}

		mStrings.clear();
		dic_cache.clear();
		i = 0;
		// Each pass copies the current fields and then readFields(true) advances, so after the
		// loop ml_db points past the window.
		while(i < cnt) {
			e_word = ml_db.fields[0].s_val;
			mStrings.add(e_word);
			dic_cache.add(e_word+"\n"+ml_db.fields[1].s_val);
			
			// Only the first case-insensitive exact match is rendered; with no match the content
			// view keeps its previous text.
			if(!data_shown && srch_str.equalsIgnoreCase(ml_db.fields[0].s_val)) {
				data_shown = true;
				so = dic.getExplainText(e_word,ml_db.fields[1].s_val);
				fdContent.setText(so,BufferType.SPANNABLE);
			}
			ml_db.readFields(true);
			i++;
		}
		mAdapter.notifyDataSetChanged();
		srch_cnt++;
	}
	public final void srchText(String s_hdr) {
		// Empty input and strings rejected by JDB.notEngStr do not trigger a seek.
		if(s_hdr.length() != 0 && !JDB.notEngStr(s_hdr)) {
			try {
				// The record found by seekStr is converted with cvtCurFields before setFieldText
				// reads fields; any exception aborts the refresh silently.
				ml_db.seekStr(s_hdr,true);
				ml_db.cvtCurFields();
				setFieldText();
			}
			catch(Exception e) {

			}
		}
	}
//------------------------------------------------------------------------
	private final void findViews() {
		fdInput = (EditText) findViewById(R.id.edInput);
		fdContent = (TextView) findViewById(R.id.content);
		fdContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		listView = (ListView)findViewById(R.id.listView1);
		btnSpeak = (Button) findViewById(R.id.btnSpeak);
		// Every edit, including setText from a long click or the clear button, triggers a search.
		fdInput.addTextChangedListener(new TextWatcher() {
			public void  afterTextChanged(Editable s) {
				srchText(fdInput.getText().toString());
			}
			public void  beforeTextChanged(CharSequence s,int start,int count,int after) {}
			public void  onTextChanged(CharSequence s,int start,int before,int count){}
		});
	}
}
