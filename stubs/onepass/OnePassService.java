package onepass;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the mobile operators' one-pass service (outside code), which tells an app the
 * device's own number from its SIM. Here the number is the one the device reports
 * (TelephonyManager, with READ_PHONE_STATE). A token issued for it stays in memory until the
 * bind-mobile server redeems it, once.
 */
public final class OnePassService {
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<String, String>();

    private OnePassService() {
    }

    private static String number(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        try {
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return TextUtils.isEmpty(number) ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The device's number with its middle digits hidden, or null when it is not known. */
    public static String prefetchNumber(Context context, String appId) {
        String number = number(context, appId);
        return number == null || number.length() < 7 ? number
                : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /** A token for the device's number and the issuing operator's code, or null. */
    public static String[] requestToken(Context context, String appId) {
        String number = number(context, appId);
        if (number == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        ISSUED.put(token, number);
        String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        return new String[]{token, operator};
    }

    /** The number a token was issued for, or null for a token unknown or already redeemed. */
    public static String redeem(String token) {
        return token == null ? null : ISSUED.remove(token);
    }
}
