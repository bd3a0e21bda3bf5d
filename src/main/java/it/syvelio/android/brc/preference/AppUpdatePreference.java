/*
 * Dialog preference for update checks that persists the last check time as epoch milliseconds in a
 * decimal string and shows it in its summary, or a never label when unset. Its enabled state
 * follows an ActivationPreference dependency rather than the usual disable flag.
 */
package it.syvelio.android.brc.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Date;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;

public class AppUpdatePreference extends DialogPreference {

  private Long lastCheckTime;

  private void refreshSummary() {
    setSummary(buildSummary(getContext(), lastCheckTime));
  }

  public AppUpdatePreference(Context context) {
    super(context);
    refreshSummary();
  }

  public AppUpdatePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    refreshSummary();
  }

  private static String buildSummary(Context context, Long lastCheckTime) {
    return context.getString(
        R.string.lbl_last_check_time, formatCheckTime(context, lastCheckTime));
  }

  public AppUpdatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    refreshSummary();
  }

  public AppUpdatePreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    refreshSummary();
  }

  public Long getLastCheckTime() {
    return lastCheckTime;
  }

  @Override
  public int getDialogLayoutResource() {
    return R.layout.preference_dialog_updates;
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // An XML default of "1500" becomes 1500L; with none it is 0, which formatCheckTime shows as
    // never, and a non-numeric value throws NumberFormatException.
    String defaultValueString = a.getString(index);
    long defaultValue = 0;
    if (defaultValueString != null) {
      defaultValue = Long.parseLong(defaultValueString);
    }
    return defaultValue;
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // A non-numeric persisted string makes Long.parseLong throw NumberFormatException. The default
    // comes as the Long of onGetDefaultValue and is persisted as its decimal string.
    String restoredValue = getPersistedString(defaultValue != null ? defaultValue.toString() : null);
    Long longValue = 0L;
    if (restoredValue != null) {
      longValue = Long.parseLong(restoredValue);
    }
    setLastCheckTime(longValue);
  }

  /**
   * Enabled exactly when the activation key is non-null, whatever disableDependent says; other
   * dependencies keep the default handling.
   */
  @Override public void onDependencyChanged(Preference dependency, boolean disableDependent) {
    if (dependency instanceof ActivationPreference) {
      ActivationPreference activationPreference = (ActivationPreference) dependency;
      String activationKey = activationPreference.getActivationKey();
      setEnabled(activationKey != null);
    } else {
      super.onDependencyChanged(dependency, disableDependent);
    }
  }

  static String formatCheckTime(Context context, Long checkTime) {
    // Null, zero or negative times give the never label; a positive value is formatted in the
    // default locale's date-time style.
    if (checkTime != null && checkTime > 0) {
      return SimpleDateFormat.getDateTimeInstance().format(new Date(checkTime));
    }
    return context.getString(R.string.lbl_never);
  }

  /**
   * A null time is kept in memory but not persisted, so the stored value stays as it was while the
   * summary shows never.
   */
  public void setLastCheckTime(Long lastCheckTime) {
    this.lastCheckTime = lastCheckTime;
    if (lastCheckTime != null) {
      persistString(String.valueOf(lastCheckTime));
    }
    refreshSummary();
  }
}
