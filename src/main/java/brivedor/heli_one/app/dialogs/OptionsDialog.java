/*
 * Options dialog that handles key releases. Volume keys refresh the sound info text and seek bar
 * through OptionsMenu. Back dismisses it and, only if an option changed, schedules the sim thread
 * to commit preferences and pause.
 */
package brivedor.heli_one.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import brivedor.heli_one.app.SimThread;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.util.Logger;

public class OptionsDialog extends Dialog {

	OptionsMenu optionsMenu_; 

	SimThread simThread_;

	public OptionsDialog(Context context, OptionsMenu optionsMenu, SimThread simThread) {
		super(context);
		optionsMenu_ = optionsMenu;
		simThread_ = simThread;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			optionsMenu_.updateSoundVolumeInfo((TextView)findViewById(R.id.OptionsSoundInfoText),
					(SeekBar)findViewById(R.id.OptionsSoundVolumeSeekbar));
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.logInfo("OptionsDialog onBackPressed - dismiss dialog");
			dismiss();
			if (optionsMenu_.anyOptionChanged_) {
				Logger.logInfo("OptionsDialog onBackPressed");
				simThread_.scheduleToCommitPreferencesAndPause("dismiss options dialog");
			}
			return true;
		}
		// Any other key is not consumed.
		return false;
	}
}
