/*
 * Dialog preference that stores one key code as a persisted int and shows that key's name in its
 * summary. A static table, built once by reflection over KeyEvent, supplies the names, and
 * getKeyName exposes the same lookup.
 */
package it.syvelio.android.brc.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;

public class KeyCalibrationPreference extends DialogPreference {

  private static final SparseArray<String> keyNames = new SparseArray<>();

  // Maps each KeyEvent key code to its constant name without the KEYCODE_ prefix.
  static {
    // Only static int fields whose names start with KEYCODE_ are kept, so KEYCODE_ENTER yields
    // "ENTER"; if two constants share a value the later put wins, and reflection does not fix the
    // field order.
    for (Field f : KeyEvent.class.getDeclaredFields()) {
      if (Modifier.isStatic(f.getModifiers())
          && (f.getType().equals(Integer.TYPE))
          && (f.getName().startsWith("KEYCODE_"))) {
        try {
          keyNames.put(f.getInt(null), f.getName().replace("KEYCODE_", ""));
        } catch (IllegalAccessException e) {
          Log.e("KeyCalPreference", e.getMessage());
        }
      }
    }
  }

  private Integer keyCode;

  private void updateSummary() {
    // With no code the summary is left as it was; a code missing from the table is formatted with
    // a null name.
    if (keyCode != null) {
      setSummary(
          getContext().getString(
              R.string.pref_summary_trigger_calibration, keyNames.get(keyCode)));
    }
  }

  public KeyCalibrationPreference(Context context) {
    super(context);
    updateSummary();
  }

  public KeyCalibrationPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    updateSummary();
  }

  public KeyCalibrationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    updateSummary();
  }

  public KeyCalibrationPreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    updateSummary();
  }

  public Integer getKeyCode() {
    return keyCode;
  }

  public void setKeyCode(Integer keyCode) {
    this.keyCode = keyCode;
    // persistInt takes an int, so a null keyCode throws NullPointerException on unboxing.
    persistInt(keyCode);
    updateSummary();
  }

  @Override
  public int getDialogLayoutResource() {
    return R.layout.preference_dialog_key;
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // Falls back to the pref_default_value_trigger_calibration integer resource when the XML
    // attribute is absent.
    return a.getInt(index, getContext().getResources().getInteger(
        R.integer.pref_default_value_trigger_calibration));
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // A persisted int takes precedence over the default, and a null default becomes 0.
    setKeyCode(getPersistedInt((defaultValue != null) ? (Integer) defaultValue : 0));
  }

  public String getKeyName(int keyCode) {
    return keyNames.get(keyCode);
  }
}
