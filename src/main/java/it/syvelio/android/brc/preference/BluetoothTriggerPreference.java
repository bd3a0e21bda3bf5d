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

  private String macAddress;
  private byte[] idleValue;
  private byte[] pressedValue;

  private void updateSummary() {
    setTitle(R.string.pref_title_trigger_bluetooth);
    if (macAddress != null) {
      setSummary(
          getContext().getString(R.string.pref_summary_on_trigger_bluetooth, macAddress));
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

  // Stored as "address-base64(idle value)-base64(pressed value)".
  public static String encodeValue(String macAddress, byte[] idleValue, byte[] pressedValue) {
    // If any part is null, null is stored. Base64.DEFAULT appends a newline but its alphabet has no
    // '-', so only a '-' in the address can disturb splitting.
    if (macAddress == null || idleValue == null || pressedValue == null) return null;
    // Example: address "Tag" with both values {1,2,3} gives "Tag-AQID\n-AQID\n".
    return macAddress + "-" + Base64.encodeToString(idleValue, Base64.DEFAULT)
        + "-" + Base64.encodeToString(pressedValue, Base64.DEFAULT);
  }

  public static Triple<String, byte[], byte[]> parseValue(String persistedString) {
    Triple<String, byte[], byte[]> value = new Triple<>(null, null, null);
    if (persistedString != null) {
      // An address containing '-', or an empty pressed value, does not yield exactly three parts
      // (split drops a trailing empty part). In that case all three values read back as null.
      String[] split = persistedString.split("-");
      if (split.length == 3) {
        value = new Triple<>(split[0], Base64.decode(split[1], Base64.DEFAULT),
            Base64.decode(split[2], Base64.DEFAULT));
      }
    }
    return value;
  }

  public Triple<String, byte[], byte[]> getValue() {
    return new Triple<>(macAddress, idleValue, pressedValue);
  }

  public void setValue(String macAddress, byte[] idleValue, byte[] pressedValue) {
    this.macAddress = macAddress;
    this.idleValue = idleValue;
    this.pressedValue = pressedValue;
    persistString(encodeValue(macAddress, idleValue, pressedValue));
    updateSummary();
    notifyDependencyChange(true);
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // Restores the fields without persisting or notifying dependents, unlike setValue.
    String restoredValue = getPersistedString((String) defaultValue);
    Triple<String, byte[], byte[]> value = parseValue(restoredValue);
    macAddress = value.getFirst();
    idleValue = value.getSecond();
    pressedValue = value.getThird();
    updateSummary();
  }
}
