/*
 * Stores the activation key, checks it, and builds the identity data sent for activation.
 * isActivated splits the key at the colon and verifies the RSA signature over the first part's
 * decoded bytes, using the key rebuilt from the fixed modulus. It then parses those bytes as
 * ActivationData and compares their serial with getSerialNumber. Keys are saved in a private
 * preferences file, while getAlternativeActivationKey reads the one the settings screen edits in
 * the default preferences. getActivationToken and buildActivationRequest carry the same serial and
 * package name.
 */
package it.syvelio.android.brc.i;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.appspot.ca_brc.brc.model.ActivationRequest;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.syvelio.android.brc.api.model.ActivationData;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.service.ConfigurationBroadcastReceiver;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The licence check. A licence is "Base64(JSON of ActivationData):Base64(signature)", the
 * signature being the licence server's SHA256withRSA over the JSON bytes. It is valid only when the
 * signature verifies with the public key below and names this device's serial number.
 */
public final class ActivationHelper {

    private static final String TAG = "ActivationHelper";
    /**
     * Private preferences file holding only the saved activation key, kept apart from the default
     * preferences.
     */
    private static final String PREFS_NAME = "activation";
    private static final String KEY_ACTIVATION = "activation_key";

    /** Modulus of the licence server's RSA public key (exponent 65537). */
    private static final String PUBLIC_KEY_MODULUS =
            "bde5824f778eb0be73c46c1f4ee5b6c608886fded450ccb30cfd841c088ff9c3"
            + "a148a784a39fa9efcc1539b96ebdd50c566f4ab94b934f485fb4979798bf7d2a"
            + "c232ffd4b92499716d706535e42deaa728ff2d7634e249b8441c20b6b2c1246d"
            + "190d91911f4e3ab7973e017d25057e52e9d69d401dce6577af6ec2333770aee5"
            + "aaecefd2ecb3cbd2e8339c58177ae6f0a324b284b63223ddceb7e5fd3b434061"
            + "691c60945304a2758d09726d01e604f0dfc97b5ffc85b5f70244e749e79ccec5"
            + "ecec9396e681cc884f6821d43cbb8648a0b8e828162f8be684502fcd464ba2db"
            + "79f0421e1a967fd03a4dfadaf61005f9e3b71159422542a28a864d43c9d54275";

    /**
     * The pattern's X accepts an ISO 8601 zone suffix such as Z or +01 on the dates inside
     * ActivationData.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssX").create();

    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public static String getSerialNumber(Context context) {
        // From API 28 the serial is read with Build.getSerial, which throws a SecurityException
        // when the phone-state permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return Build.getSerial();
            } catch (SecurityException e) {
                // Without the permission the serial is Build.UNKNOWN, so isActivated refuses any
                // licence that names the device's real serial.
                return Build.UNKNOWN;
            }
        }
        return Build.SERIAL;
    }

    public static String getActivationKey(Context context) {
        // Null when no key was ever saved; isActivated turns that into a refusal.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ACTIVATION, null);
    }

    public static void saveActivationKey(Context context, String activationKey) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACTIVATION, activationKey)
                .apply();
        // The key is passed on only after the edit; apply updates the in-memory preferences at
        // once and writes to disk later, so a read right after this call already sees the new key.
        ConfigurationBroadcastReceiver.sendActivationString(context, activationKey);
    }

    public static String getAlternativeActivationKey(Context context) {
        // Reads the key as the settings screen stores it in the default preferences, which are
        // separate from the file saveActivationKey writes.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_activation_string), null);
    }

    /**
     * quiet: the caller checks in the background (the reader service), so refusals are not
     * logged. It changes nothing in the check itself.
     */
    public static boolean isActivated(Context context, String activationKey, boolean quiet) {
        // Null becomes an empty string, which gives one part. split drops trailing empty strings,
        // so 'abc:' also yields one part and 'a:b:c' yields three; only exactly two parts go on.
        String[] parts = Strings.nullToEmpty(activationKey).split(":");
        try {
            if (parts.length != 2) {
                throw new GeneralSecurityException("not a licence");
            }
            // Malformed Base64 makes decode throw IllegalArgumentException, which the
            // RuntimeException branch turns into a refusal.
            byte[] data = BaseEncoding.base64().decode(parts[0]);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(getPublicKey());
            // The signature covers the decoded JSON bytes, not the Base64 text, and is checked
            // before any parsing, so unsigned data never reaches Gson.
            signature.update(data);
            if (!signature.verify(BaseEncoding.base64().decode(parts[1]))) {
                throw new GeneralSecurityException("bad signature");
            }
            ActivationData activationData = readData(data);
            // Gson returns null for empty JSON and throws JsonSyntaxException, a RuntimeException,
            // for malformed JSON; a serial that differs from this device's is refused the same
            // way.
            if (activationData == null || !getSerialNumber(context).equals(activationData.getDeviceSerialNumber())) {
                throw new GeneralSecurityException("licence of another device");
            }
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            if (!quiet) {
                Log.i(TAG, "Licence refused: " + e.getMessage());
            }
            return false;
        }
    }

    public static boolean isActivationValid(Context context, String activationKey, boolean quiet) {
        return isActivated(context, activationKey, quiet);
    }

    /**
     * Reads the data without checking the signature; only isActivated tells whether it is genuine.
     * A null key gives an empty first part, empty bytes and null from Gson, and bad Base64 also
     * gives null.
     */
    public static ActivationData getActivationData(String activationKey) {
        try {
            return readData(BaseEncoding.base64().decode(Strings.nullToEmpty(activationKey).split(":")[0]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ActivationData readData(byte[] data) {
        // Decoded as UTF-8 from the same bytes the signature was checked on.
        return gson.fromJson(new String(data, Charset.forName("UTF-8")), ActivationData.class);
    }

    /**
     * What a device serving its activation over Bluetooth hands out, as JSON.
     */
    public static Map<String, String> getActivationToken(Context context) {
        // LinkedHashMap keeps insertion order, so serialNumber comes before packageName when the
        // map is serialised.
        Map<String, String> token = new LinkedHashMap<>();
        token.put("serialNumber", getSerialNumber(context));
        token.put("packageName", context.getPackageName());
        return token;
    }

    public static ActivationRequest buildActivationRequest(Context context) {
        return new ActivationRequest()
                .setSerialNumber(getSerialNumber(context))
                .setPackageName(context.getPackageName());
    }

    /**
     * Rebuilt on every check: the hex modulus is parsed in base 16 and paired with the public
     * exponent 65537.
     */
    private static PublicKey getPublicKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(PUBLIC_KEY_MODULUS, 16), BigInteger.valueOf(65537)));
    }
}
