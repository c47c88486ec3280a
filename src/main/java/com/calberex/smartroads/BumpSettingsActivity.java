/*
 * Lets the user view and edit six float detector thresholds kept in the default SharedPreferences.
 * KEYS, DEFAULTS and FIELDS are parallel arrays: index i ties a preference key to its fallback
 * value and to the EditText that shows it, so the three must stay the same length and in the same
 * order. onCreate fills each field from the stored value or its default. The save button writes
 * all six back only when every field parses as a finite number.
 */
package com.calberex.smartroads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Shows and saves the six detector thresholds that BumpMyRideApplication seeds.
 */
public class BumpSettingsActivity extends Activity {

	private static final String[] KEYS = {
		"com.calberex.smartroads.thresholdZThresh",
		"com.calberex.smartroads.thresholdZDiff",
		"com.calberex.smartroads.thresholdSTDev",
		"com.calberex.smartroads.thresholdSineMin",
		"com.calberex.smartroads.thresholdSineMax",
		"com.calberex.smartroads.thresholdSineCount" };
	/**
	 * Built once when the class loads, so these defaults hold the values the BumpMyRideApplication
	 * fields had at that moment.
	 */
	private static final float[] DEFAULTS = { BumpMyRideApplication.gZThresh, BumpMyRideApplication.gZDiff,
		BumpMyRideApplication.gSTDev, BumpMyRideApplication.gZSINE_MIN, BumpMyRideApplication.gZSINE_MAX,
		BumpMyRideApplication.gZSINE_COUNT };
	private static final int[] FIELDS = { R.id.zThreshET, R.id.zDiffET, R.id.stDevET,
		R.id.sineMinET, R.id.sineMaxET, R.id.sineCountET };

	private SharedPreferences mPrefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bump_settings);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored value wins over the default; String.valueOf prints a whole float such as 7 as
		// "7.0".
		for (int i = 0; i < KEYS.length; i++) {
			((EditText) findViewById(FIELDS[i])).setText(String.valueOf(mPrefs.getFloat(KEYS[i], DEFAULTS[i])));
		}
		findViewById(R.id.saveBT).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		float[] values = new float[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			try {
				// Float.parseFloat also accepts text such as "NaN" and "Infinity", hence the check
				// below; an empty field throws.
				values[i] = Float.parseFloat(((EditText) findViewById(FIELDS[i])).getText().toString());
				if (Float.isNaN(values[i]) || Float.isInfinite(values[i])) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				Toast.makeText(this, "Please enter numbers only", Toast.LENGTH_SHORT).show();
				// Returning before the editor is opened leaves every stored threshold unchanged,
				// even the fields that were valid.
				return;
			}
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		for (int i = 0; i < KEYS.length; i++) {
			editor.putFloat(KEYS[i], values[i]);
		}
		// commit writes synchronously, so the values are stored before the toast appears.
		editor.commit();
		Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
	}
}
