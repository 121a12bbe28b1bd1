/*
 * Runs the app under Robolectric as a scripted session to try by hand. The activity is set up, its
 * speech engine is told it is ready, and each step from the steps system property is replayed in
 * order. After each step the list, input, content, keyboard, speak button and any open dialog are
 * printed. The loop ends early once a step makes the activity finish, after which its lifecycle is
 * driven to destroy.
 */
package ml.android.dictlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: Robolectric, the app's host here, creates DictActivity from its launcher intent, then
 * the steps in -Dsteps (separated by ';') are done as a user would and the screen is printed after
 * each: type WORD, tap ROW, press ROW (long-press), next, prev, clear, hidekbd, speak, menu TITLE
 * (Help, Quit, Font +1, Font +6, Font -1, Font -6).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private DictActivity act;

	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The host's speech engine answers that it is ready and speaks US English.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// setup runs create, start and resume, so the activity has already built its TextToSpeech
		// when the last instance is taken below.
		ActivityController<DictActivity> ctl = Robolectric.buildActivity(DictActivity.class, launch).setup();
		act = ctl.get();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Reporting SUCCESS through the activity's own listener lets it check the US English
		// registered above.
		if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		print("start");
		// With no steps property the split yields one empty step, which is skipped, so only the
		// start screen is printed.
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			// The argument is everything after the first space, so "type T SHIRT" keeps its inner
			// space; a bare word gets an empty argument.
			String arg = step.indexOf(' ') < 0 ? "" : step.substring(step.indexOf(' ') + 1);
			ListView list = act.findViewById(R.id.listView1);
			EditText input = act.findViewById(R.id.edInput);
			switch (step.split(" ")[0]) {
			case "type":
				// Focusing the input and showing the soft keyboard first gives hidekbd a visible
				// keyboard to hide.
				input.requestFocus();
				((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
				input.setText(arg);
				break;
			// Row numbers are adapter positions from 0. A non-number throws NumberFormatException
			// and ends the run.
			case "tap": list.performItemClick(null, Integer.parseInt(arg), 0); break;
			case "press": list.getOnItemLongClickListener().onItemLongClick(list, null, Integer.parseInt(arg), 0); break;
			case "next": act.findViewById(R.id.btnNext).performClick(); break;
			case "prev": act.findViewById(R.id.btnPrev).performClick(); break;
			case "clear": act.findViewById(R.id.btnClear).performClick(); break;
			case "hidekbd": act.findViewById(R.id.btnHideKbd).performClick(); break;
			case "speak":
				act.findViewById(R.id.btnSpeak).performClick();
				System.out.println("spoken: " + shadowOf(tts).getLastSpokenText());
				break;
			case "menu":
				// Titles must match exactly, so an unknown title selects nothing, yet the screen
				// is still printed.
				Menu menu = shadowOf(act).getOptionsMenu();
				for (int i = 0; i < menu.size(); i++) {
					if (menu.getItem(i).getTitle().toString().equals(arg)) {
						act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
					}
				}
				break;
			default: System.out.println("unknown step: " + step);
			}
			print(step);
			// Quit finishes the activity; driving pause, stop and destroy afterwards lets the
			// output show whether the speech engine was shut down.
			if (act.isFinishing()) {
				ctl.pause().stop().destroy();
				System.out.println("destroyed; speech shut down: " + (tts != null && shadowOf(tts).isShutdown()));
				break;
			}
		}
	}

	private void print(String step) {
		ListAdapter rows = ((ListView) act.findViewById(R.id.listView1)).getAdapter();
		StringBuilder list = new StringBuilder();
		// Rows are joined with commas in adapter order.
		for (int i = 0; i < rows.getCount(); i++) list.append(i == 0 ? "" : ", ").append(rows.getItem(i));
		TextView content = act.findViewById(R.id.content);
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		System.out.println("== " + step);
		System.out.println("input: [" + ((EditText) act.findViewById(R.id.edInput)).getText() + "]  keyboard: "
				+ (shadowOf(imm).isSoftInputVisible() ? "shown" : "hidden") + "  speak enabled: "
				+ act.findViewById(R.id.btnSpeak).isEnabled() + "  finishing: " + act.isFinishing());
		System.out.println("list (" + rows.getCount() + "): " + list);
		System.out.println("content (" + content.getTextSize() + "px):\n" + content.getText());
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// getLatestDialog keeps returning the last dialog, so it is printed only while showing and
		// is then dismissed, which keeps it out of later steps' output.
		if (dlg != null && dlg.isShowing()) {
			System.out.println("dialog [" + shadowOf(dlg).getTitle() + "]: " + shadowOf(dlg).getMessage()
					+ " [" + dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
			dlg.dismiss();
		}
	}
}
