/*
 * Builds the owner's details once, in the constructor, first from two preference files and then
 * from the telephony service. Saved values are read first, and the SIM or network is asked only to
 * fill a field that is still empty. The country code is settled before the line-1 number is read,
 * so nationalNumber can strip that code from the front of the number. callingCodeForCountry turns
 * a country ISO code into a calling code by scanning COUNTRY_CALLING_CODES.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Locale;

import pl.tormedor.myfrap2.LocalConfiguration;

/**
 * What is known about the phone's owner: the signed-in e-mail and the own phone number split into
 * the country calling code (e.g. "+48") and the national number. A number the user confirmed
 * before (prefs "confirmed_phone_number") wins; otherwise the SIM's number and country are used.
 * phone and countryZipCode are never null ("" when unknown); email is null when unknown.
 */
public class OwnerInfo {
    /**
     * Stays null, not "", when the saved displayEmail is missing or empty, so callers can test for
     * null.
     */
    public String email = null;
    public String phone = "";
    public String countryZipCode = "";

    /**
     * canReadPhoneLine1 tells whether the app may read the SIM's own number; without it only the
     * saved values and the SIM's country are used.
     */
    public OwnerInfo(Context context, boolean canReadPhoneLine1) {
        SharedPreferences signin = context.getSharedPreferences(LocalConfiguration.PREFS_LAST_SIGNIN_VALUES, Context.MODE_PRIVATE);
        String savedEmail = signin.getString("displayEmail", "");
        if (!savedEmail.isEmpty()) {
            email = savedEmail;
        }

        // Both values default to "", which the later steps read as not confirmed and try to fill
        // from telephony.
        SharedPreferences confirmed = context.getSharedPreferences(LocalConfiguration.PREFS_LAST_CONFIRMED_PHONE_NUMBER, Context.MODE_PRIVATE);
        countryZipCode = confirmed.getString("myPhonePrefix", "");
        phone = confirmed.getString("myPhoneNumber", "");

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without the telephony service the saved values are final, and an empty field stays "".
        if (tm == null) {
            return;
        }

        if (countryZipCode.isEmpty()) {
            // The SIM's country is preferred; the network's country is asked only when the SIM
            // reports none.
            String iso = tm.getSimCountryIso();
            if (iso == null || iso.isEmpty()) {
                iso = tm.getNetworkCountryIso();
            }
            String code = callingCodeForCountry(iso);
            if (!code.isEmpty()) {
                // For example, "pl" is upper-cased to "PL", finds "48" and is stored as "+48"; an
                // unknown or missing country leaves the field "".
                countryZipCode = "+" + code;
            }
        }

        // The SIM number is read only when no confirmed number exists and the caller says the app
        // may read it.
        if (phone.isEmpty() && canReadPhoneLine1) {
            String line1 = null;
            try {
                // Reading the own number without the permission throws SecurityException; it is
                // caught, so the constructor still finishes with phone left "".
                line1 = tm.getLine1Number();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (line1 != null && !line1.isEmpty()) {
                // This runs after the country step so that the prefix found there can be cut off
                // the front of the number.
                phone = nationalNumber(MyFriendsHelper.normalizePhone(line1), countryZipCode);
            }
        }
    }

    /**
     * "0048600100200" with the prefix "+48" gives "600100200"; a number without that prefix is
     * kept as it is.
     */
    private static String nationalNumber(String normalized, String prefix) {
        if (!prefix.isEmpty()) {
            // The prefix goes through the same normalizePhone as the number, so both are compared
            // in one form.
            String international = MyFriendsHelper.normalizePhone(prefix);
            if (normalized.startsWith(international)) {
                // Only a leading match is cut; the same digits later in the number are left in
                // place.
                return normalized.substring(international.length());
            }
        }
        return normalized;
    }

    /**
     * ISO 3166 country code (any case) to the ITU calling code without "+", "" when unknown.
     */
    private static String callingCodeForCountry(String iso) {
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        // Locale.US keeps the upper-casing independent of the device language, and the appended
        // ":" makes startsWith match the whole code rather than just its first letters.
        String key = iso.toUpperCase(Locale.US) + ":";
        // A linear scan that returns the first entry starting with the key.
        for (String entry : COUNTRY_CALLING_CODES) {
            if (entry.startsWith(key)) {
                return entry.substring(key.length());
            }
        }
        return "";
    }

    /**
     * Each entry is "ISO:code", and the text after the colon is returned as it stands.
     */
    private static final String[] COUNTRY_CALLING_CODES = {
            "AD:376", "AE:971", "AF:93", "AG:1", "AI:1", "AL:355", "AM:374", "AO:244", "AR:54",
            "AS:1", "AT:43", "AU:61", "AW:297", "AX:358", "AZ:994", "BA:387", "BB:1", "BD:880",
            "BE:32", "BF:226", "BG:359", "BH:973", "BI:257", "BJ:229", "BM:1", "BN:673", "BO:591",
            "BR:55", "BS:1", "BT:975", "BW:267", "BY:375", "BZ:501", "CA:1", "CD:243", "CF:236",
            "CG:242", "CH:41", "CI:225", "CK:682", "CL:56", "CM:237", "CN:86", "CO:57", "CR:506",
            "CU:53", "CV:238", "CY:357", "CZ:420", "DE:49", "DJ:253", "DK:45", "DM:1", "DO:1",
            "DZ:213", "EC:593", "EE:372", "EG:20", "ER:291", "ES:34", "ET:251", "FI:358", "FJ:679",
            "FK:500", "FM:691", "FO:298", "FR:33", "GA:241", "GB:44", "GD:1", "GE:995", "GF:594",
            "GG:44", "GH:233", "GI:350", "GL:299", "GM:220", "GN:224", "GP:590", "GQ:240", "GR:30",
            "GT:502", "GU:1", "GW:245", "GY:592", "HK:852", "HN:504", "HR:385", "HT:509", "HU:36",
            "ID:62", "IE:353", "IL:972", "IM:44", "IN:91", "IQ:964", "IR:98", "IS:354", "IT:39",
            "JE:44", "JM:1", "JO:962", "JP:81", "KE:254", "KG:996", "KH:855", "KI:686", "KM:269",
            "KN:1", "KP:850", "KR:82", "KW:965", "KY:1", "KZ:7", "LA:856", "LB:961", "LC:1",
            "LI:423", "LK:94", "LR:231", "LS:266", "LT:370", "LU:352", "LV:371", "LY:218", "MA:212",
            "MC:377", "MD:373", "ME:382", "MG:261", "MH:692", "MK:389", "ML:223", "MM:95", "MN:976",
            "MO:853", "MP:1", "MQ:596", "MR:222", "MS:1", "MT:356", "MU:230", "MV:960", "MW:265",
            "MX:52", "MY:60", "MZ:258", "NA:264", "NC:687", "NE:227", "NG:234", "NI:505", "NL:31",
            "NO:47", "NP:977", "NR:674", "NU:683", "NZ:64", "OM:968", "PA:507", "PE:51", "PF:689",
            "PG:675", "PH:63", "PK:92", "PL:48", "PM:508", "PR:1", "PS:970", "PT:351", "PW:680",
            "PY:595", "QA:974", "RE:262", "RO:40", "RS:381", "RU:7", "RW:250", "SA:966", "SB:677",
            "SC:248", "SD:249", "SE:46", "SG:65", "SI:386", "SK:421", "SL:232", "SM:378", "SN:221",
            "SO:252", "SR:597", "SS:211", "ST:239", "SV:503", "SY:963", "SZ:268", "TC:1", "TD:235",
            "TG:228", "TH:66", "TJ:992", "TL:670", "TM:993", "TN:216", "TO:676", "TR:90", "TT:1",
            "TV:688", "TW:886", "TZ:255", "UA:380", "UG:256", "US:1", "UY:598", "UZ:998", "VA:39",
            "VC:1", "VE:58", "VG:1", "VI:1", "VN:84", "VU:678", "WS:685", "XK:383", "YE:967",
            "YT:262", "ZA:27", "ZM:260", "ZW:263"
    };
}
