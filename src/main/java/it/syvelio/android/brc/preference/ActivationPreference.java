/*
 * Settings entry holding an optional activation key, persisted as a string and edited in a dialog
 * with the activation layout. Its title and summary switch between on and off texts depending on
 * whether a key is set, and setting a key notifies dependent preferences.
 */
package it.syvelio.android.brc.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;

public class ActivationPreference extends DialogPreference {

  private String activationKey;

  /**
   * Any non-null key, even an empty one, counts as on; only null gives the off texts.
   */
  private void updateSummary() {
    if (activationKey != null) {
      setTitle(R.string.pref_title_on_activation_string);
      setSummary(R.string.pref_summary_on_activation_string);
    } else {
      setTitle(R.string.pref_title_off_activation_string);
      setSummary(R.string.pref_summary_off_activation_string);
    }
  }

  /**
   * Constructors run before onSetInitialValue restores the key, so the first summary is always the
   * off one.
   */
  public ActivationPreference(Context context) {
    super(context);
    updateSummary();
  }

  public ActivationPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    updateSummary();
  }

  public ActivationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    updateSummary();
  }

  public ActivationPreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    updateSummary();
  }

  public String getActivationKey() {
    return activationKey;
  }

  @Override
  public int getDialogLayoutResource() {
    return R.layout.preference_dialog_activation;
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    String restoredValue = getPersistedString((String) defaultValue);
    setActivationKey(restoredValue);
  }

  public void setActivationKey(String activationKey) {
    this.activationKey = activationKey;
    persistString(activationKey);
    updateSummary();
    // Passing true asks dependents such as AppUpdatePreference to re-evaluate; that class ignores
    // the flag and enables itself based on whether the key is null.
    notifyDependencyChange(true);
  }
}
