/*
 * Keeps one shared manager around an IabHelper and answers license-check requests by queueing them
 * and running at most one billing setup or inventory query for the whole queue. checkLicense adds
 * a request and starts work only when the queue was empty; SetupListener then starts the inventory
 * query, and InventoryListener hands the result to every queued request and empties the queue. The
 * constructor assembles the helper's key from a base text and a table of single-character edits.
 * Static helpers compute sunrise, solar noon and sunset as zone calendars, check RSA purchase
 * signatures, convert hex, and read permissions and screen size.
 */
package at.zendavia.billing;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import at.zendavia.billing.util.Base64;
import at.zendavia.billing.util.Base64DecoderException;
import at.zendavia.billing.util.IabHelper;
import at.zendavia.solar.DaylightSwitch;
import at.zendavia.solar.SunTimes;
import at.zendavia.license.License;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class BillingManager {
    /**
     * Created lazily by getInstance and set back to null by reset, so the next getInstance builds
     * a new manager and helper.
     */
    private static BillingManager instance;
    private final IabHelper.OnIabSetupFinishedListener setupListener;
    final IabHelper.QueryInventoryFinishedListener inventoryListener;
    /**
     * Holds InventoryCallbackHandler entries waiting for one shared result; the listeners null
     * each slot as they answer it, then clear the whole list.
     */
    final List pendingRequests;

    final IabHelper helper;
    /**
     * Stored as the application context, so the long-lived singleton does not keep the context the
     * caller passed in.
     */
    final Context mContext;

    private BillingManager(Context context) {
        this.pendingRequests = new ArrayList();
        // Both listeners are built before the helper; they read the manager's fields only when the
        // helper calls them back.
        this.setupListener = new SetupListener(this);
        this.inventoryListener = new InventoryListener(this);

        this.mContext = context.getApplicationContext();
        // Starts from the text of a PermutedText; the loop below changes it one character at a
        // time before it is handed to the helper.
        StringBuilder keyBuilder = new StringBuilder((new PermutedText()).toString());

        // Each entry is a character followed by the position it is written to in the key.
        int separator;
        // The table holds space-separated entries, each a character followed by a decimal index;
        // every pass reads one entry, and position then jumps past the space that ends it.
        for (int position = 0; position < 508; position = separator + 1) {
            char replacement = "B391 D387 d376 7375 T374 V372 h368 T366 b363 J362 J360 N359 j357 n356 j353 v351 N349 V348 J341 h340 7338 3336 5334 n324 7321 b320 7319 D316 3315 B312 h307 n304 T303 h290 V287 B283 d282 2276 D268 T262 j260 b259 n258 j252 h249 n235 2232 b224 d214 J213 V202 j201 J196 5191 2190 T187 T185 J183 B180 5171 7170 n167 j165 n162 t155 v153 2149 j144 N141 J138 V136 D131 V129 t126 J120 3119 V118 j117 7112 5107 7103 v95 d88 N82 d78 d75 573 t72 V71 T70 N65 j62 j60 J59 t57 j56 554 T52 J51 V50 j49 B35 B19 h12 B8 N7 j5 B3".charAt(position);
            int numberStart = position + 1;
            // Index of the space after this entry's number, or -1 for the last entry, which has no
            // trailing space.
            separator = "B391 D387 d376 7375 T374 V372 h368 T366 b363 J362 J360 N359 j357 n356 j353 v351 N349 V348 J341 h340 7338 3336 5334 n324 7321 b320 7319 D316 3315 B312 h307 n304 T303 h290 V287 B283 d282 2276 D268 T262 j260 b259 n258 j252 h249 n235 2232 b224 d214 J213 V202 j201 J196 5191 2190 T187 T185 J183 B180 5171 7170 n167 j165 n162 t155 v153 2149 j144 N141 J138 V136 D131 V129 t126 J120 3119 V118 j117 7112 5107 7103 v95 d88 N82 d78 d75 573 t72 V71 T70 N65 j62 j60 J59 t57 j56 554 T52 J51 V50 j49 B35 B19 h12 B8 N7 j5 B3".indexOf(" ", numberStart);
            int target;
            if (separator > 0) {
                target = Integer.parseInt("B391 D387 d376 7375 T374 V372 h368 T366 b363 J362 J360 N359 j357 n356 j353 v351 N349 V348 J341 h340 7338 3336 5334 n324 7321 b320 7319 D316 3315 B312 h307 n304 T303 h290 V287 B283 d282 2276 D268 T262 j260 b259 n258 j252 h249 n235 2232 b224 d214 J213 V202 j201 J196 5191 2190 T187 T185 J183 B180 5171 7170 n167 j165 n162 t155 v153 2149 j144 N141 J138 V136 D131 V129 t126 J120 3119 V118 j117 7112 5107 7103 v95 d88 N82 d78 d75 573 t72 V71 T70 N65 j62 j60 J59 t57 j56 554 T52 J51 V50 j49 B35 B19 h12 B8 N7 j5 B3".substring(numberStart, separator));
            } else {
                // With no space left, the number runs to the end of the table.
                target = Integer.parseInt("B391 D387 d376 7375 T374 V372 h368 T366 b363 J362 J360 N359 j357 n356 j353 v351 N349 V348 J341 h340 7338 3336 5334 n324 7321 b320 7319 D316 3315 B312 h307 n304 T303 h290 V287 B283 d282 2276 D268 T262 j260 b259 n258 j252 h249 n235 2232 b224 d214 J213 V202 j201 J196 5191 2190 T187 T185 J183 B180 5171 7170 n167 j165 n162 t155 v153 2149 j144 N141 J138 V136 D131 V129 t126 J120 3119 V118 j117 7112 5107 7103 v95 d88 N82 d78 d75 573 t72 V71 T70 N65 j62 j60 J59 t57 j56 554 T52 J51 V50 j49 B35 B19 h12 B8 N7 j5 B3".substring(numberStart));
                separator = numberStart;
            }
            // Replaces exactly one character at index target, keeping the length unchanged; if two
            // entries named the same index, the later one would win.
            keyBuilder.replace(target, target + 1, String.valueOf(replacement));
        }

        // The assembled text becomes the helper's key; the helper is built once per manager.
        this.helper = new IabHelper(this.mContext, keyBuilder.toString());
        this.helper.enableDebugLogging(false);
    }

    /**
     * Only the first call's context is used; later calls get the same manager until reset clears
     * it.
     */
    public static BillingManager getInstance(Context context) {
        if(instance == null) {
            instance = new BillingManager(context);
        }

        return instance;
    }

    public static boolean isLargeScreen(Context context) {
        // Only xlarge passes; large returns false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Below Honeycomb every device counts as a phone; from Honeycomb on, anything but an xlarge
     * screen does.
     */
    public static boolean isPhone(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isLargeScreen(context);
    }

    /**
     * Both permissions must be granted. A null context, package name or package manager gives
     * false.
     */
    public static boolean hasNetworkPermissions(Context context) {
        boolean result = false;
        if(context != null) {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            if(packageName != null && packageManager != null) {
                int networkState = packageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, packageName);
                int internet = packageManager.checkPermission(Manifest.permission.INTERNET, packageName);
                result = networkState == PackageManager.PERMISSION_GRANTED && internet == PackageManager.PERMISSION_GRANTED;
            }
        }

        return result;
    }

    /**
     * Either coarse or fine location counts; a null context, package name or package manager gives
     * false.
     */
    public static boolean hasLocationPermission(Context context) {
        boolean result = false;
        if(context != null) {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            if(packageName != null && packageManager != null) {
                result = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED
                        || packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
            }
        }

        return result;
    }

    /**
     * Returns 1 before sunrise, 2 before solar noon, 3 before sunset and 4 after that. YEAR and
     * DAY_OF_YEAR are read in the calendar's own zone.
     */
    public static int getDayPeriod(Calendar calendar, double latitude, double longitude) {
        byte period = 1;
        int year = calendar.get(Calendar.YEAR);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        TimeZone zone = calendar.getTimeZone();
        // The bounds are tested in time order, so the first one still ahead of the calendar picks
        // the period.
        if(calendar.before(getSunriseTime(year, dayOfYear, latitude, longitude, zone))) {
            period = 1;
        } else if(calendar.before(getSolarNoonTime(year, dayOfYear, longitude, zone))) {
            period = 2;
        } else if(calendar.before(getSunsetTime(year, dayOfYear, latitude, longitude, zone))) {
            period = 3;
        } else {
            period = 4;
        }

        return period;
    }

    /**
     * Passes the arguments straight to the SunTimes constructor.
     */
    public static SunTimes createSunTimes(int year, int dayOfYear, double latitude, double longitude, TimeZone zone) {
        return new SunTimes(year, dayOfYear, latitude, longitude, zone);
    }

    /**
     * Passes the arguments straight to the DaylightSwitch constructor, calendar included.
     */
    public static DaylightSwitch createDaylightSwitch(int year, int dayOfYear, double latitude, double longitude, Calendar calendar) {
        return new DaylightSwitch(year, dayOfYear, latitude, longitude, calendar);
    }

    /**
     * Returns the first value that is neither null nor empty, in argument order; a null or empty
     * array, or all values null or empty, gives null. For example ("", null, "a", "b") gives "a".
     */
    public static String firstNonEmpty(boolean option, boolean secondOption, String... values) {
        if(values != null && values.length > 0) {
            String[] candidates = values;
            int count = values.length;

            for(int index = 0; index < count; ++index) {
                String value = candidates[index];
                if(value != null && !value.isEmpty()) {
                    return value;
                }
            }
        }

        return null;
    }

    /**
     * Joins the values as "{1, 2, 3}"; an empty array gives "{}".
     */
    public static String intArrayToString(int[] values, boolean option) {
        StringBuilder builder = new StringBuilder("{");

        for(int index = 0; index < values.length; ++index) {
            // A length above 1 means something already follows "{", so the separator goes only
            // between values.
            if(builder.length() > 1) {
                builder.append(", ");
            }

            builder.append(values[index]);
        }

        builder.append("}");
        return builder.toString();
    }

    /**
     * Solar noon is solarNoonHours shifted by longitude at 15 degrees per hour. For example,
     * longitude 15 moves it one hour earlier.
     */
    public static Calendar getSolarNoonTime(int year, int dayOfYear, double longitude, TimeZone zone) {
        return toCalendar(year, dayOfYear, solarNoonHours(dayOfYear) - longitude / 15.0D, zone);
    }

    /**
     * Checks an RSA signature over SHA-1 of signedData, with the signature given in Base64. A
     * mismatch, an unavailable algorithm, a bad key, a signature error or a bad Base64 string each
     * log and give false.
     */
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        boolean verified = false;

        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // String.getBytes without a charset uses the platform default charset.
            verifier.update(signedData.getBytes());
            if(!verifier.verify(Base64.decode(signature))) {
                Log.e("IABUtil/Security", "Signature verification failed.");
                return false;
            } else {
                verified = true;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("IABUtil/Security", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("IABUtil/Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("IABUtil/Security", "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e("IABUtil/Security", "Base64 decoding failed.");
        }

        return verified;
    }

    /**
     * Sunrise is solar noon minus the hour angle, both in UTC hours at longitude 0, then shifted
     * by longitude at 15 degrees per hour; latitude is converted to radians by the factor π/180.
     */
    public static Calendar getSunriseTime(int year, int dayOfYear, double latitude, double longitude, TimeZone zone) {
        return toCalendar(year, dayOfYear, solarNoonHours(dayOfYear) - hourAngle(solarDeclination(dayOfYear), 0.017453292519943295D * latitude) - longitude / 15.0D, zone);
    }

    /**
     * hours is a time of day in UTC. The zone's raw offset is added in hours with their fraction,
     * for example 5.5 for +5:30.
     */
    private static Calendar toCalendar(int year, int dayOfYear, double hours, TimeZone zone) {
        // A zero raw offset needs no shift, so UTC hours are used unchanged.
        if(zone.getRawOffset() != 0) {
            double offsetHours = zone.getRawOffset() / 1000.0D / 60 / 60;
            hours += offsetHours;
        }

        int adjusted;
        // A negative time belongs to the previous day; for example -1.5 hours becomes 22.5 on the
        // day before.
        if(hours < 0.0D) {
            adjusted = dayOfYear - 1;
            hours += 24.0D;
            dayOfYear = adjusted;
        }

        // Day 0 rolls back to the last day of the previous year, 366 if that year is a leap year,
        // else 365.
        if(dayOfYear <= 0) {
            adjusted = year - 1;
            dayOfYear += new GregorianCalendar().isLeapYear(adjusted) ? 366 : 365;
            year = adjusted;
        }

        // The calendar starts at the current instant in the zone; year, day and hour are then
        // overwritten, and minute and second are set at the end.
        Calendar calendar = Calendar.getInstance(zone);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
        // The hour is truncated, so 6.75 hours gives hour 6.
        calendar.set(Calendar.HOUR_OF_DAY, Double.valueOf(hours).intValue());
        int dstSavings = zone.getDSTSavings();
        // Daylight time is tested on the calendar just built; if it applies, the DST savings are
        // added and the calendar is rebuilt with the same day rollover rules.
        if(dstSavings != 0 && zone.inDaylightTime(calendar.getTime())) {
            // Integer division keeps only whole hours, so savings of 3600000 ms add exactly 1.0.
            hours += (double)(dstSavings / 1000 / 60 / 60);
            if(hours < 0.0D) {
                adjusted = dayOfYear - 1;
                hours += 24.0D;
                dayOfYear = adjusted;
            }

            if(dayOfYear <= 0) {
                adjusted = year - 1;
                dayOfYear += new GregorianCalendar().isLeapYear(adjusted) ? 366 : 365;
                year = adjusted;
            }

            calendar = Calendar.getInstance(zone);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
            calendar.set(Calendar.HOUR_OF_DAY, Double.valueOf(hours).intValue());
        }

        // The minute is the fraction of the hour, floored: 6.75 hours gives 405 % 60 = 45 minutes.
        calendar.set(Calendar.MINUTE, Double.valueOf(Math.floor(hours * 60.0D % 60.0D)).intValue());
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Empty data, key or signature logs and gives false without decoding the key; a key that fails
     * to decode throws IllegalArgumentException from decodePublicKey, which is not caught here.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        boolean verified = false;
        if(!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
            PublicKey publicKey = decodePublicKey(base64PublicKey);
            verified = verifySignature(publicKey, signedData, signature);
        } else {
            Log.e("IABUtil/Security", "Purchase verification failed: missing data.");
        }

        return verified;
    }

    /**
     * Decodes a Base64 X.509 encoded RSA public key; a missing RSA algorithm becomes a
     * RuntimeException, and a bad key spec or bad Base64 is logged and thrown as
     * IllegalArgumentException.
     */
    public static PublicKey decodePublicKey(String encodedKey) {
        try {
            byte[] keyBytes = Base64.decode(encodedKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("IABUtil/Security", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e("IABUtil/Security", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads two hex digits per byte; an odd trailing digit is dropped because the length is halved
     * and rounded down. For example "0aFF" gives {10, -1}, as 255 wraps to -1 in a byte.
     */
    public static byte[] hexToBytes(String hex) {
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];

        for(int index = 0; index < length; ++index) {
            bytes[index] = Integer.valueOf(hex.substring(index * 2, index * 2 + 2), 16).byteValue();
        }

        return bytes;
    }

    /**
     * Same as getSunriseTime but adds the hour angle to solar noon instead of subtracting it.
     */
    public static Calendar getSunsetTime(int year, int dayOfYear, double latitude, double longitude, TimeZone zone) {
        return toCalendar(year, dayOfYear, solarNoonHours(dayOfYear) + hourAngle(solarDeclination(dayOfYear), 0.017453292519943295D * latitude) - longitude / 15.0D, zone);
    }

    /**
     * UTC hours of solar noon at longitude 0: 12 minus a seasonal correction built from two sine
     * terms of the day of year.
     */
    private static double solarNoonHours(int dayOfYear) {
        return 12.0D - (-0.170869921174742D * Math.sin(0.0336997028793971D * dayOfYear + 0.465419984181394D)
                - 0.129890681040717D * Math.sin(0.0178674832556871D * dayOfYear - 0.167936777524864D));
    }

    /**
     * A single sine of the day of year; hourAngle takes its sine and cosine, so the result is used
     * as radians.
     */
    private static double solarDeclination(int dayOfYear) {
        return 0.409526325277017D * Math.sin(0.0169060504029192D * (dayOfYear - 80.0856919827619D));
    }

    /**
     * Hours between solar noon and sunrise or sunset: Math.acos gives radians and 12 / π turns
     * them into hours, since π radians equal 12 hours. An acos argument outside -1..1 gives NaN.
     */
    private static double hourAngle(double declination, double latitude) {
        return 12.0D * Math.acos((Math.sin(-0.01454441043328608D) - Math.sin(latitude) * Math.sin(declination))
                / (Math.cos(latitude) * Math.cos(declination))) / Math.PI;
    }

    /**
     * Writes each byte as two uppercase hex digits, high half first; null gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if(bytes != null) {
            StringBuffer buffer = new StringBuffer(bytes.length * 2);

            for(int index = 0; index < bytes.length; ++index) {
                byte value = bytes[index];
                // Masking with 15 drops sign extension, so byte -1 gives "FF" and not a negative
                // index.
                buffer.append("0123456789ABCDEF".charAt(value >> 4 & 15)).append("0123456789ABCDEF".charAt(value & 15));
            }

            return buffer.toString();
        } else {
            return "";
        }
    }

    /**
     * Queues the callback with the wanted licenses and returns how many requests were already
     * waiting, so 0 means this call started the billing work.
     */
    public final int checkLicense(LicenseCallback callback, License... licenses) {
        int pendingCount = this.pendingRequests.size();
        this.pendingRequests.add(new InventoryCallbackHandler(callback, licenses));
        // Only the first request in an empty queue starts work; later requests wait and are
        // answered by the same drain of the queue.
        if(pendingCount <= 0) {
            if(this.helper.isReady()) {
                this.helper.queryInventoryAsync(this.inventoryListener);
            } else {
                // When setup finishes, SetupListener starts the inventory query itself.
                this.helper.startSetup(this.setupListener);
            }
        }

        return pendingCount;
    }

    /**
     * Gives false without asking the helper while it is not ready; otherwise the helper decides.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.helper.isReady()?this.helper.handleActivityResult(requestCode, resultCode, data):false;
    }

    public final void reset() {
        // Pending requests are dropped without any callback.
        this.pendingRequests.clear();
        instance = null;
        this.helper.isDisposed();
    }

    /**
     * PurchaseResultListener reports code 4 for an unexpected SKU and -1 for a failed authenticity
     * check; PurchaseFlow reports -1 for a failed license load; other codes come from the billing
     * result.
     */
    public interface PurchaseCallback {
        void onPurchaseSuccess(License license);

        void onPurchaseError(int code, String message);
    }

    /**
     * PurchaseFlow implements this to start a purchase once licenses have loaded, and turns
     * onError into a purchase error.
     */
    public interface LicenseCallback {
        void onLicensesLoaded(License[] licenses);

        void onError(String message);
    }

    /**
     * DismissClickListener calls onConfirmed on any button click.
     */
    public interface DialogCallback {
        void onConfirmed();
    }
}
