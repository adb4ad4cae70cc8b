/*
 * Tests the billing layer with the app state reset before each test: BillingManager holds license
 * callbacks until its setup finishes and then answers each of them once, the premium licence's
 * status follows the name in the purchase payload, a licence query starts again only after its
 * interval or an error, and verifyPurchase accepts only data signed by the given key's private
 * half. TestHost.freshApp clears the singletons and recorded purchases so no state carries from
 * one test to the next.
 */
package at.zendavia.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import at.zendavia.billing.util.IabResult;
import at.zendavia.billing.util.PurchaseData;
import at.zendavia.license.License;
import at.zendavia.license.License.LicenseStatus;
import at.zendavia.solar.TestHost;
import at.zendavia.solar.license.PremiumLicenseManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private Context app;

    @Before
    public void setUp() {
        // Clears the BillingManager and licence singletons, so getInstance below builds a manager
        // whose setup has not yet finished.
        TestHost.freshApp();
        app = RuntimeEnvironment.getApplication();
    }

    private static class Calls implements BillingManager.LicenseCallback {
        final List<String> results = new ArrayList<>();

        public void onLicensesLoaded(License[] licenses) {
            results.add("loaded");
        }

        public void onError(String message) {
            results.add(message);
        }
    }

    @Test
    public void checkLicenseQueuesAndServesAll() {
        BillingManager manager = BillingManager.getInstance(app);
        Calls first = new Calls(), second = new Calls();
        // Both callbacks wait for setup; checkLicense returns 0 for the first waiting callback and
        // 1 for the second.
        assertEquals(0, manager.checkLicense(first));
        assertEquals(1, manager.checkLicense(second));
        // Waits on the second callback only; the asserts then show the first was also answered,
        // and each exactly once.
        TestHost.idleUntil(() -> !second.results.isEmpty());
        assertEquals(List.of("loaded"), first.results);
        assertEquals(List.of("loaded"), second.results);

        // A fresh manager again, this time with its setup failed by hand before it can finish.
        TestHost.freshApp();
        manager = BillingManager.getInstance(app);
        Calls third = new Calls(), fourth = new Calls();
        manager.checkLicense(third);
        manager.checkLicense(fourth);
        // The failure is passed to the listener directly, and both queued callbacks get the same
        // message before the main looper runs.
        new SetupListener(manager).onSetupFinished(new IabResult(3, "Billing unavailable"));
        assertTrue(third.results.get(0).startsWith("Problem setting up in-app billing"));
        assertEquals(third.results, fourth.results);
        // Running the looper after the failure must deliver nothing more: fourth still holds its
        // single message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fourth.results.size());
    }

    @Test
    public void statusFollowsPurchasePayload() {
        AbstractIabLicense license = PremiumLicenseManager.getInstance();
        String sku = license.getActionText(), name = license.getName(app);
        // -1 is the value queryRunsOncePerIntervalAndAfterError sees while a query is pending.
        license.lastQueryTime = -1L;
        // A payload for another SKU (the SKU plus "x") is not taken: updatePurchase returns false
        // and the status stays NOT_LICENSED.
        assertFalse(license.updatePurchase(app, new PurchaseData(sku + "x", "GPA.1", name), null));
        assertEquals(LicenseStatus.NOT_LICENSED, license.getStatus(app));
        // The payload name is matched ignoring case, so the lower-case name still gives LICENSED.
        assertTrue(license.updatePurchase(app, new PurchaseData(sku, "GPA.1", name.toLowerCase()), null));
        assertEquals(LicenseStatus.LICENSED, license.getStatus(app));
        // A payload with a different name is still taken (true) but gives CONFLICT, and a null
        // name afterwards gives LICENSED again.
        assertTrue(license.updatePurchase(app, new PurchaseData(sku, "GPA.1", "OTHER"), null));
        assertEquals(LicenseStatus.CONFLICT, license.getStatus(app));
        license.updatePurchase(app, new PurchaseData(sku, "GPA.1", null), null);
        assertEquals(LicenseStatus.LICENSED, license.getStatus(app));
    }

    @Test
    public void queryRunsOncePerIntervalAndAfterError() {
        AbstractIabLicense license = PremiumLicenseManager.getInstance();
        // The first getStatus starts a query and leaves lastQueryTime at -1 until it finishes with
        // a positive time.
        license.getStatus(app);
        assertEquals(-1L, license.lastQueryTime);
        TestHost.idleUntil(() -> license.lastQueryTime > 0);
        long done = license.lastQueryTime;
        // A second call within the interval starts no query, so the stored time stays unchanged.
        license.getStatus(app);
        assertEquals(done, license.lastQueryTime);

        // An error reported to the query callback makes the next getStatus query again, however
        // little time has passed.
        new LicenseQueryCallback(license).onError("offline");
        license.getStatus(app);
        assertEquals(-1L, license.lastQueryTime);
        TestHost.idleUntil(() -> license.lastQueryTime > 0);
    }

    @Test
    public void verifyPurchaseChecksSignature() throws Exception {
        // The second key pair yields a well-formed signature from the wrong key, so only the key
        // check can reject it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair(), other = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String data = "{\"orderId\":\"GPA.1\"}";
        // verifyPurchase must check with SHA1withRSA for the first assert to hold.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        signer.initSign(other.getPrivate());
        signer.update(data.getBytes());
        String otherSignature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(BillingManager.verifyPurchase(key, data, signature));
        // A single trailing space in the data is enough to fail verification.
        assertFalse(BillingManager.verifyPurchase(key, data + " ", signature));
        assertFalse(BillingManager.verifyPurchase(key, data, otherSignature));
        // Empty signature, empty data and empty key each give false rather than an exception.
        assertFalse(BillingManager.verifyPurchase(key, data, ""));
        assertFalse(BillingManager.verifyPurchase(key, "", signature));
        assertFalse(BillingManager.verifyPurchase("", data, signature));
    }
}
