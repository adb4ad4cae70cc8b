package at.zendavia.solar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import at.zendavia.billing.util.IabHelper;
import at.zendavia.billing.util.PurchaseData;
import at.zendavia.license.License;
import at.zendavia.solar.license.PremiumLicenseManager;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

import platform.crypto.CryptoProvider;

/**
 * The host's part for tests and the start: the 'Crypto' provider, the time-zone service, a fresh
 * app state, and waiting for background work.
 */
public final class TestHost {
    public static final String TIMEZONE_URL = "timezone.service.url";

    private TestHost() {
    }

    /** Registers the 'Crypto' provider and drops the app's singletons and the store's purchases. */
    public static void freshApp() {
        if (Security.getProvider("Crypto") == null)
            Security.addProvider(new CryptoProvider());
        IabHelper.clearPurchases();
        clearStatic("at.zendavia.billing.BillingManager", "instance");
        clearStatic("at.zendavia.solar.license.PremiumLicenseManager", "instance");
        clearStatic("at.zendavia.solar.widget.WidgetProvider$WidgetUpdater", "serviceIntentMap");
    }

    private static void clearStatic(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the time-zone stand-in once per JVM, outside Robolectric's class loader, and points
     * the app's setting at it.
     */
    public static String startTimeZoneService() throws Exception {
        String url = System.getProperty(TIMEZONE_URL);
        if (url == null) {
            Class<?> server = ClassLoader.getSystemClassLoader().loadClass("platform.timezone.TimeZoneServer");
            Object running = server.getMethod("start", int.class).invoke(null, 0);
            url = (String) server.getMethod("getUrl").invoke(running);
            System.setProperty(TIMEZONE_URL, url);
        }
        return url;
    }

    /** Has the store report a purchase of the premium licence for its name, and waits for LICENSED. */
    public static void license(Context context) {
        PremiumLicenseManager license = PremiumLicenseManager.getInstance();
        IabHelper.recordPurchase(new PurchaseData(license.getActionText(), "GPA.1234-5678", license.getName(context)));
        clearStatic("at.zendavia.solar.license.PremiumLicenseManager", "instance");
        awaitStatus(context, License.LicenseStatus.LICENSED);
    }

    /** Runs the main looper until the premium licence has the given status. */
    public static void awaitStatus(Context context, License.LicenseStatus status) {
        idleUntil(() -> PremiumLicenseManager.getInstance().getStatus(context) == status);
    }

    /** What the user does to a preference: its change listener is asked, then the value is set. */
    public static void userSets(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            if (preference instanceof CheckBoxPreference)
                ((CheckBoxPreference) preference).setChecked((Boolean) value);
            else
                ((EditTextPreference) preference).setText((String) value);
        }
    }

    /** Waits for the app's next showing dialog that is not a progress dialog. */
    public static AlertDialog awaitDialog() {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
