/*
 * Builds a launcher shortcut description with a fixed id, short and long labels, a
 * Bluetooth-disabled icon and the NfcActivity launch intent; ShortcutInfo needs API 25.
 */
package it.syvelio.android.brc.i;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;

import it.syvelio.android.brc.NfcActivity;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;

public final class RemoveBluetoothShortcut {

  public static ShortcutInfo create(Context context) {
    // Because the id is fixed, every call describes the same shortcut.
    return new ShortcutInfo.Builder(context, "bluetooth_trigger_remove")
        .setShortLabel(context.getString(R.string.lbl_appwidget_remove_bt_cfg_short))
        .setLongLabel(context.getString(R.string.lbl_appwidget_remove_bt_cfg))
        .setIcon(
            Icon.createWithResource(
                context, R.drawable.ic_bluetooth_disabled_accent_24dp))
        .setIntent(NfcActivity.Companion.createIntent(context))
        .build();
  }
}
