/*
 * Gates the app's Bluetooth features on device state and tells the user how to fix whatever is
 * missing. isBluetoothReady checks API level, coarse location permission, the system location
 * switch and the Bluetooth adapter without showing anything. ensureBluetoothEnabled walks the same
 * checks, but at the first gap it starts one corrective step and returns false. That step is
 * either one of the four nested dialogs, each of which sends the user to a settings screen, or a
 * system request whose answer arrives in the activity's result callbacks. Each dialog class keeps
 * a static shown flag, so each dialog type is on screen at most once.
 */
package it.syvelio.android.brc.i;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.google.common.base.Strings;

import it.syvelio.android.brc.BuildInfo;
import it.syvelio.android.brc.databinding.AccessCoarseLocationDialogBinding;
import it.syvelio.android.brc.databinding.ReadPhoneStateDialogBinding;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;

public class PrerequisiteChecks {

  /**
   * True once the device clock has reached or passed BuildInfo.buildDate; comparing epoch
   * milliseconds keeps the result independent of time zone.
   */
  public static boolean isExpired() {
    return System.currentTimeMillis()
        >= BuildInfo.buildDate.getTime();
  }

  /**
   * Its only button opens this app's details page in system settings; its body is the
   * ReadPhoneStateDialogBinding layout.
   */
  private static class PermissionRequiredDialog extends AlertDialog
      implements DialogInterface.OnClickListener {

    // Keeps a single instance of this dialog on screen at a time.
    private static final Object lock = new Object();
    /**
     * Static, so it is shared by every instance of this class; show sets it and cancel or dismiss
     * clear it.
     */
    private static boolean shown = false;

    /**
     * The show* helpers call this only to avoid building a new dialog; show() rechecks the flag
     * under the lock, and that recheck is what keeps a second one off screen.
     */
    private static boolean isShown() {
      return shown;
    }

    /**
     * Clears the flag before closing; without this the next show() would see it still set and
     * never display this dialog type again.
     */
    @Override public void cancel() {
      synchronized (lock) {
        shown = false;
      }
      super.cancel();
    }

    @Override public void dismiss() {
      synchronized (lock) {
        shown = false;
      }
      super.dismiss();
    }

    /**
     * Runs for the positive button, and AlertDialog then dismisses the dialog through dismiss()
     * above, which clears the flag; the package URI points the settings screen at this app's own
     * entry.
     */
    @Override public void onClick(DialogInterface dialogInterface, int i) {
      Intent intent = new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      Uri uri = Uri.fromParts("package",
          getContext().getPackageName(), null);
      intent.setData(uri);
      getContext().startActivity(intent);
    }

    /**
     * The check and super.show both run under the lock, so two concurrent calls cannot both
     * display this type; a call made while one is showing does nothing.
     */
    @Override public void show() {
      synchronized (lock) {
        if (!shown) {
          super.show();
          shown = true;
        }
      }
    }

    private PermissionRequiredDialog(Context context) {
      super(context);
      setTitle(android.R.string.dialog_alert_title);
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      ReadPhoneStateDialogBinding dialogBinding =
          ReadPhoneStateDialogBinding.inflate(layoutInflater, null, false);
      setView(dialogBinding.getRoot());
      setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.btn_start), this);
      // Not cancelable, so back presses and outside touches leave it open and the button is the
      // way out.
      setCancelable(false);
    }
  }

  private static class DateSettingsDialog extends AlertDialog
      implements DialogInterface.OnClickListener {

    // Keeps a single instance of this dialog on screen at a time.
    private static final Object lock = new Object();
    private static boolean shown = false;

    private static boolean isShown() {
      return shown;
    }

    @Override public void cancel() {
      synchronized (lock) {
        shown = false;
      }
      super.cancel();
    }

    @Override public void dismiss() {
      synchronized (lock) {
        shown = false;
      }
      super.dismiss();
    }

    /**
     * Opens the system date and time settings; the button click then dismisses the dialog, which
     * clears its flag.
     */
    @Override public void onClick(DialogInterface dialogInterface, int i) {
      Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
      getContext().startActivity(intent);
    }

    @Override public void show() {
      synchronized (lock) {
        if (!shown) {
          super.show();
          shown = true;
        }
      }
    }

    private DateSettingsDialog(Context context) {
      super(context);
      setTitle(android.R.string.dialog_alert_title);
      setMessage(Html.fromHtml(context.getString(R.string.please_adjust_date)));
      setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.btn_start), this);
      // Cancelable, unlike the other three dialogs, so back closes it through cancel(), which
      // clears the flag.
      setCancelable(true);
    }
  }

  /**
   * Works the same way as PermissionRequiredDialog but shows the AccessCoarseLocationDialogBinding
   * layout; ensureBluetoothEnabled shows it when the location permission needs a rationale.
   */
  private static class PermissionDeniedDialog extends AlertDialog
      implements DialogInterface.OnClickListener {

    // Keeps a single instance of this dialog on screen at a time.
    private static final Object lock = new Object();
    private static boolean shown = false;

    private static boolean isShown() {
      return shown;
    }

    @Override public void cancel() {
      synchronized (lock) {
        shown = false;
      }
      super.cancel();
    }

    @Override public void dismiss() {
      synchronized (lock) {
        shown = false;
      }
      super.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      Intent intent = new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      Uri uri = Uri.fromParts("package",
          getContext().getPackageName(), null);
      intent.setData(uri);
      getContext().startActivity(intent);
    }

    @Override public void show() {
      synchronized (lock) {
        if (!shown) {
          super.show();
          shown = true;
        }
      }
    }

    private PermissionDeniedDialog(Context context) {
      super(context);
      setTitle(android.R.string.dialog_alert_title);
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      AccessCoarseLocationDialogBinding dialogBinding =
          AccessCoarseLocationDialogBinding.inflate(layoutInflater, null, false);
      setView(dialogBinding.getRoot());
      setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.btn_start), this);
      setCancelable(false);
    }
  }

  private static class LocationSettingsDialog extends AlertDialog
      implements DialogInterface.OnClickListener {

    // Keeps a single instance of this dialog on screen at a time.
    private static final Object lock = new Object();
    private static boolean shown = false;

    private static boolean isShown() {
      return shown;
    }

    @Override public void cancel() {
      synchronized (lock) {
        shown = false;
      }
      super.cancel();
    }

    @Override public void dismiss() {
      synchronized (lock) {
        shown = false;
      }
      super.dismiss();
    }

    /**
     * Opens the system location settings so the user can turn location on.
     */
    @Override public void onClick(DialogInterface dialogInterface, int i) {
      getContext().startActivity(
          new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override public void show() {
      synchronized (lock) {
        if (!shown) {
          super.show();
          shown = true;
        }
      }
    }

    private LocationSettingsDialog(Context context) {
      super(context);
      setTitle(android.R.string.dialog_alert_title);
      setMessage(Html.fromHtml(context.getString(R.string.please_enable_location)));
      setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.btn_start), this);
      setCancelable(false);
    }
  }

  /**
   * Each show* helper checks its class's flag first, so no dialog is constructed while one of that
   * type is already showing.
   */
  public static void showPermissionDeniedDialog(Context context) {
    if (!PermissionDeniedDialog.isShown()) {
      new PermissionDeniedDialog(context).show();
    }
  }

  public static void showPermissionRequiredDialog(Context context) {
    if (!PermissionRequiredDialog.isShown()) {
      new PermissionRequiredDialog(context).show();
    }
  }

  public static void showDateSettingsDialog(Context context) {
    if (!DateSettingsDialog.isShown()) {
      new DateSettingsDialog(context).show();
    }
  }

  public static void showLocationSettingsDialog(Context context) {
    if (!LocationSettingsDialog.isShown()) {
      new LocationSettingsDialog(context).show();
    }
  }

  @SuppressWarnings("deprecation")
  public static boolean isLocationEnabled(Context context) {
    // Three branches by API level; from Android P on, LocationManager answers directly, and a
    // missing service counts as off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      LocationManager locationManager =
          (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      return locationManager != null && locationManager.isLocationEnabled();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        // KitKat up to P reads the LOCATION_MODE secure setting; any mode other than off, battery
        // saving for example, counts as enabled.
        int mode = Settings.Secure.getInt(context.getContentResolver(),
            Settings.Secure.LOCATION_MODE);
        return mode != Settings.Secure.LOCATION_MODE_OFF;
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }
      // A missing setting is logged and reported as disabled.
      return false;
    } else {
      // Before KitKat, a non-empty list of allowed providers means enabled, while null or "" means
      // disabled.
      String locationProviders =
          Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      return !Strings.isNullOrEmpty(locationProviders);
    }
  }

  /**
   * The same gates as ensureBluetoothEnabled with no UI: true only when the API level is at least
   * Lollipop, coarse location is granted (checked from M on), location is on, and an adapter
   * exists and is enabled.
   */
  public static boolean isBluetoothReady(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return false;
    }
    int checkCoarseLocationPermission =
        ContextCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_COARSE_LOCATION);
    // Below M the permission is granted at install, so the runtime check result is not consulted
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && checkCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (!isLocationEnabled(activity)) {
      return false;
    }
    BluetoothManager manager =
        (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager.getAdapter();
    return adapter != null && adapter.isEnabled();
  }


  /**
   * Returns true only when every gate passes and the adapter is already on. Otherwise it starts at
   * most one remedy for the first failing gate and returns false, and the caller can call again
   * after the dialog or the result callback.
   */
  public static boolean ensureBluetoothEnabled(
      Activity activity, final int requestCode) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return false;
    }
    int checkCoarseLocationPermission =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    // The order is permission, then location switch, then adapter, so each call surfaces a single
    // problem to the user.
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        || checkCoarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
      if (!isLocationEnabled(activity)) {
        showLocationSettingsDialog(activity);
      } else {
        BluetoothManager manager
            = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // A null adapter means the device has no Bluetooth, so the user gets a toast and the
        // method returns false.
        if (adapter != null) {
          if (adapter.isEnabled()) return true;
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          // The outcome comes back to the activity's onActivityResult under requestCode.
          activity.startActivityForResult(enableBtIntent, requestCode);
        } else {
          Toast.makeText(activity,
              "Missing bluetooth adapter. This device is not compatible.",
              Toast.LENGTH_LONG).show();
        }
      }
    } else if (activity.shouldShowRequestPermissionRationale(
        Manifest.permission.ACCESS_COARSE_LOCATION)) {
      // The permission was denied before, so instead of asking again the rationale dialog sends
      // the user to app settings.
      showPermissionDeniedDialog(activity);
    } else {
      // requestCode comes back in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(activity,
          new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }
    // Reached by every branch except an already-enabled adapter.
    return false;
  }
}
