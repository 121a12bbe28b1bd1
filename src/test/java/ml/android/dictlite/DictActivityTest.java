/*
 * Drives DictActivity under Robolectric through its screen: typing into the input, tapping and
 * long-pressing list rows, the paging, clear, keyboard and speak buttons, and the options menu. It
 * then checks the list rows, the content text and its spans, the font size and the speech engine.
 * Each test builds its own activity with start() or startWithoutDictionary(), which store it in
 * fields the helpers read, so one of them must run before any helper. The expected rows and
 * entries depend on the dictionary in the app's assets.
 */
package ml.android.dictlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class DictActivityTest {
	/**
	 * Kept so a test can drive the activity's later lifecycle steps, as the quit test does.
	 */
	private ActivityController<DictActivity> ctl;
	private DictActivity act;

	/**
	 * Builds the activity from the package's launcher intent and runs it through create, start and
	 * resume. Calling it again replaces act, so later helpers see the newest activity.
	 */
	private DictActivity start() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ctl = Robolectric.buildActivity(DictActivity.class, launch).setup();
		act = ctl.get();
		return act;
	}

	/** Its assets lose the dictionary once the phoneme font is loaded, so JDB.openDB fails. */
	public static class NoDictActivity extends DictActivity {
		/**
		 * getAssets serves both the phoneme font and the dictionary. Until dic and its tf_phon
		 * exist the app's assets are returned, so the font still loads; after that the system's
		 * are returned, and they lack the dictionary files.
		 */
		@Override
		public AssetManager getAssets() {
			return dic != null && dic.tf_phon != null ? Resources.getSystem().getAssets() : super.getAssets();
		}
	}

	/**
	 * Builds the activity without a launcher intent, so the buttons can be checked while no
	 * dictionary is open.
	 */
	private void startWithoutDictionary() {
		act = Robolectric.buildActivity(NoDictActivity.class).setup().get();
	}

	private EditText input() { return act.findViewById(R.id.edInput); }
	private TextView content() { return act.findViewById(R.id.content); }
	private ListView list() { return act.findViewById(R.id.listView1); }
	private void click(int id) { ((Button) act.findViewById(id)).performClick(); }

	/**
	 * Collects the adapter's items as strings in list order; an empty list gives an empty result.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) rows.add((String) list().getAdapter().getItem(i));
		return rows;
	}

	/**
	 * Finds the item in the shadow's options menu and delivers it through onMenuItemSelected with
	 * the options-panel feature, the path a real menu tap takes.
	 */
	private void menu(int id) {
		Menu menu = shadowOf(act).getOptionsMenu();
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	/**
	 * Saves the size under the activity's preference key before start(), so onCreate reads it, and
	 * returns the content view's size in pixels.
	 */
	private float savedStartSize(int saved) {
		RuntimeEnvironment.getApplication().getSharedPreferences(DictActivity.PREF, Context.MODE_PRIVATE)
				.edit().putInt(DictActivity.KEY_FNT_SIZE, saved).commit();
		return start().<TextView>findViewById(R.id.content).getTextSize();
	}

	@Test
	public void startShowsScreenAppliesSavedSizeAndOpensDictionary() {
		// A saved 30 is applied as 30px, while a saved 100 yields 20px, the size the font test
		// starts from.
		assertEquals(30f, savedStartSize(30), 0);
		assertNotNull(act.findViewById(R.id.RelativeLayout1));
		assertNotNull(act.dic.tf_phon);
		assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals(20f, savedStartSize(100), 0);
	}

	@Test
	public void typingListsFromClosestMatchAndShowsExactMatch() {
		start();
		input().setText("Apple");
		// An exact headword fills the list from that word down and shows its entry, with its part
		// of speech and phonetic line.
		assertEquals(24, rows().size());
		assertEquals("apple", rows().get(0));
		assertTrue(content().getText().toString().startsWith("apple\n<n>\u3000['aepl]"));
		// With no exact match the list starts at the next headword after the typed text, here ask
		// after appz, and the content keeps the previous entry.
		input().setText("appz");
		assertEquals("ask", rows().get(0));
		assertTrue(content().getText().toString().startsWith("apple\n"));
		// Empty text and Chinese text leave the list starting at ask.
		input().setText("");
		assertEquals("ask", rows().get(0));
		input().setText("蘋果");
		assertEquals("ask", rows().get(0));
	}

	@Test
	public void tappingRowShowsStyledEntry() {
		start();
		input().setText("ru");
		// Clicking row 0 after typing ru shows the run entry. The phonetic text carries a
		// CustomTypefaceSpan and the section header a cyan ForegroundColorSpan.
		list().performItemClick(null, 0, 0);
		Spanned shown = (Spanned) content().getText();
		String text = shown.toString();
		assertEquals("run\n<v>\u3000[ran]\n跑\n<萬用字典,片語>\nrun out 用完\n<電腦字典,執行>\n使程式開始工作", text);
		int phon = text.indexOf("ran");
		assertEquals(1, shown.getSpans(phon, phon + 3, CustomTypefaceSpan.class).length);
		int hdr = text.indexOf("<萬用字典");
		ForegroundColorSpan[] cyan = shown.getSpans(hdr, hdr + 1, ForegroundColorSpan.class);
		assertEquals(0xFF00FFFF, cyan[0].getForegroundColor());
	}

	@Test
	public void longPressingRowLooksUpItsHeadword() {
		start();
		input().setText("ca");
		// Position 1 is the second row after typing ca. The long-press copies that headword into
		// the input, which triggers the lookup again.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
		assertEquals("cat", input().getText().toString());
		assertEquals("cat", rows().get(0));
		assertTrue(content().getText().toString().startsWith("cat\n<n>"));
	}

	@Test
	public void nextPagesOnAcrossPageFilesToTheEnd() {
		start();
		// Before anything is typed there is no page, so next leaves the list empty.
		click(R.id.btnNext);
		assertTrue(rows().isEmpty());
		input().setText("cat");
		// From cat the first list reaches door at row 12. Each next continues into the following
		// page file, and the last list holds only 5 rows, ending at zoo.
		assertEquals("door", rows().get(12));
		click(R.id.btnNext);
		assertEquals("he", rows().get(0));
		click(R.id.btnNext);
		assertEquals(5, rows().size());
		assertEquals("zoo", rows().get(4));
	}

	@Test
	public void prevPagesBackAcrossPageFilesClampedAtFirst() {
		start();
		input().setText("drink");
		// prev shows the rows before the current top, here bad through door, crossing back into
		// the previous page file. A second prev stops at the first row, able, with 24 rows.
		click(R.id.btnPrev);
		assertEquals("bad", rows().get(0));
		assertEquals("door", rows().get(22));
		click(R.id.btnPrev);
		assertEquals("able", rows().get(0));
		assertEquals(24, rows().size());
		// Without a dictionary prev has nothing to show.
		startWithoutDictionary();
		click(R.id.btnPrev);
		assertTrue(rows().isEmpty());
	}

	@Test
	public void clearEmptiesInput() {
		start();
		input().setText("cat");
		click(R.id.btnClear);
		assertEquals("", input().getText().toString());
	}

	@Test
	public void hideKeyboardHidesSoftInput() {
		start();
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The shadow input manager records show and hide calls, so visibility can be checked
		// without a real keyboard.
		imm.showSoftInput(input(), 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		click(R.id.btnHideKbd);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void speakSaysInputOnceEngineIsReadyElseDisablesButton() {
		// Robolectric's speech engine reports a language as available only after it is added, so
		// US English must be registered before start().
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		start();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The test calls the activity's init listener itself, first with SUCCESS and then with
		// ERROR, which disables the speak button.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		input().setText("hello");
		click(R.id.btnSpeak);
		assertEquals("hello", shadowOf(tts).getLastSpokenText());
		assertTrue(act.findViewById(R.id.btnSpeak).isEnabled());
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertFalse(act.findViewById(R.id.btnSpeak).isEnabled());
		// With no open dictionary, speaking only has to run without throwing.
		startWithoutDictionary();
		input().setText("hello");
		click(R.id.btnSpeak);
	}

	@Test
	public void speakDisabledWithoutUsEnglish() {
		start();
		// Without US English registered, a successful init still leaves the speak button disabled.
		act.onInit(TextToSpeech.SUCCESS);
		assertFalse(act.findViewById(R.id.btnSpeak).isEnabled());
	}

	@Test
	public void helpShowsDialogWithHelpText() {
		start();
		menu(DictActivity.MENU_HELP);
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Help", shadowOf(dlg).getTitle().toString());
		// The message must match the help_text resource exactly.
		assertEquals(act.getText(R.string.help_text), shadowOf(dlg).getMessage().toString());
		assertEquals("OK", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void quitFinishesAndShutsDownSpeech() {
		start();
		menu(DictActivity.MENU_QUIT);
		assertTrue(act.isFinishing());
		// Finishing alone doesn't run onDestroy under Robolectric, so the controller drives pause,
		// stop and destroy before the engine's shutdown is checked.
		ctl.pause().stop().destroy();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
	}

	@Test
	public void fontSizeItemsResizeClampSaveAndApplyAtNextStart() {
		start();
		// From the default 20px, the +6 and -1 items give 26 and 25.
		menu(DictActivity.MENU_INC_SIZE_M);
		assertEquals(26f, content().getTextSize(), 0);
		menu(DictActivity.MENU_DEC_SIZE);
		assertEquals(25f, content().getTextSize(), 0);
		// Sizes are set in pixels to test the bounds: 98 plus 6 is held at 100, and 10 minus 6 is
		// held at 8.
		content().setTextSize(TypedValue.COMPLEX_UNIT_PX, 98);
		menu(DictActivity.MENU_INC_SIZE_M);
		assertEquals(100f, content().getTextSize(), 0);
		content().setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
		menu(DictActivity.MENU_DEC_SIZE_M);
		assertEquals(8f, content().getTextSize(), 0);
		// A new activity reads the saved 8 back.
		start();
		assertEquals(8f, content().getTextSize(), 0);
	}
}
