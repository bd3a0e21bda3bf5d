package it.syvelio.android.brc.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Base64;

import kotlin.Triple;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothTriggerPreference extends DialogPreference {

  private String name;
  private byte[] keyA;
  private byte[] keyB;

  private void updateSummary() {
    setTitle(R.string.pref_title_trigger_bluetooth);
    if (name != null) {
      setSummary(
          getContext().getString(R.string.pref_summary_on_trigger_bluetooth, name));
    } else {
      setSummary(R.string.pref_summary_off_trigger_bluetooth);
    }
  }

  public BluetoothTriggerPreference(Context context) {
    super(context);
    updateSummary();
  }

  public BluetoothTriggerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    updateSummary();
  }

  public BluetoothTriggerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    updateSummary();
  }

  public BluetoothTriggerPreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    updateSummary();
  }

  @Override
  public int getDialogLayoutResource() {
    return R.layout.preference_dialog_bluetooth;
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // The persisted string itself: onSetInitialValue parses it.
    return a.getString(index);
  }

  // Stored as "name-base64(keyA)-base64(keyB)".
  public static String encodeValue(String name, byte[] keyA, byte[] keyB) {
    // If any part is null, null is stored. Base64 flag 0 appends a newline but its alphabet has no
    // '-', so only a '-' in the name can disturb splitting.
    if (name == null || keyA == null || keyB == null) return null;
    // Example: name "Tag" with both keys {1,2,3} gives "Tag-AQID\n-AQID\n".
    return name + "-" + Base64.encodeToString(keyA, 0) + "-" + Base64.encodeToString(keyB, 0);
  }

  public static Triple<String, byte[], byte[]> parseValue(String persistedString) {
    Triple<String, byte[], byte[]> value = new Triple<>(null, null, null);
    if (persistedString != null) {
      // A name containing '-', or an empty keyB, does not yield exactly three parts (split drops a
      // trailing empty part). In that case all three values read back as null.
      String[] split = persistedString.split("-");
      if (split.length == 3) {
        value = new Triple<>(split[0], Base64.decode(split[1], 0), Base64.decode(split[2], 0));
      }
    }
    return value;
  }

  public Triple<String, byte[], byte[]> getValue() {
    return new Triple<>(name, keyA, keyB);
  }

  public void setValue(String name, byte[] keyA, byte[] keyB) {
    this.name = name;
    this.keyA = keyA;
    this.keyB = keyB;
    persistString(encodeValue(name, keyA, keyB));
    updateSummary();
    notifyDependencyChange(true);
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // Restores the fields without persisting or notifying dependents, unlike setValue.
    String restoredValue = getPersistedString((String) defaultValue);
    Triple<String, byte[], byte[]> value = parseValue(restoredValue);
    name = value.getFirst();
    keyA = value.getSecond();
    keyB = value.getThird();
    updateSummary();
  }
}
