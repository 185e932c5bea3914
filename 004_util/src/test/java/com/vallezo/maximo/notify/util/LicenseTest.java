/*
 * Builds licences in memory and checks which invalid reason isValid reports, so the order of the
 * rules is part of what is tested. Each licence from limited carries a hash that fails to match,
 * which means a reason other than the hash one proves that rule ran earlier. The static override
 * accessor is shared by all tests, so it is cleared after each one.
 */
package com.vallezo.maximo.notify.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Base64;
import java.util.Calendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** License's validity rules, in the order isValid applies them for LicenseManager. */
class LicenseTest {

    /** A hash that decrypts under the public key but was not made from the licence (no private key is at hand). */
    private static String foreignHash() {
        // The 128-byte block is built the same way on every call, so the hash and the override
        // accessor both get identical Base64 text.
        byte[] block = new byte[128];
        for (int i = 1; i < block.length; i++) block[i] = (byte) i;
        return Base64.getEncoder().encodeToString(block);
    }

    /**
     * Gives a version 2 licence with counts of 5 users and 10 devices, expiring that many days
     * from now. A negative argument puts the expiry in the past; for example, -1 means yesterday.
     */
    private static License limited(int daysFromToday) {
        License lic = new License();
        lic.setLicensee("Acme");
        lic.setUserCount(5);
        lic.setDeviceCount(10);
        Calendar exp = Calendar.getInstance();
        exp.add(Calendar.DAY_OF_MONTH, daysFromToday);
        lic.setExpDate(exp);
        lic.setVersion(2);
        lic.setHash(foreignHash());
        return lic;
    }

    @AfterEach
    void noOverride() {
        // Resets the static override so one test's accessor cannot change the reason another test
        // sees.
        License.setOverrideKeyAccessor(null);
    }

    @Test
    void expiredLicenceIsRejected() {
        License lic = limited(-1);
        assertFalse(lic.isValid());
        assertEquals("License has expired.", lic.getInvalidReason());
    }

    @Test
    void developmentLicenceIsRejected() {
        License lic = limited(30);
        lic.setDevelopment(true);
        assertFalse(lic.isValid());
        assertEquals("Development licenses are no longer valid.", lic.getInvalidReason());
    }

    @Test
    void unlimitedLicenceIsRejected() {
        License lic = limited(30);
        // A null expiry with both counts at -1 makes the licence unlimited. The unlimited reason
        // appearing instead of the hash reason shows that this rule comes first.
        lic.setExpDate((Calendar) null);
        lic.setUserCount(-1);
        lic.setDeviceCount(-1);
        assertFalse(lic.isValid());
        assertEquals("Unlimited licenses are no longer valid.", lic.getInvalidReason());
    }

    @Test
    void hashThatDoesNotMatchIsRejected() {
        License lic = limited(30);
        assertFalse(lic.isValid());
        assertEquals("The hash does not match.", lic.getInvalidReason());
    }

    @Test
    void overrideKeyThatDoesNotMatchIsRejectedBeforeTheOtherRules() {
        License lic = limited(30);
        lic.setDevelopment(true);
        // The licence is also marked as development, yet the override reason wins, which shows the
        // override key is checked before the development rule.
        License.setOverrideKeyAccessor(LicenseTest::foreignHash);
        assertFalse(lic.isValid());
        assertEquals("The override key is invalid.", lic.getInvalidReason());
    }

    @Test
    void licenceReadBackFromItsXmlKeepsItsRules() throws Exception {
        // The XML text from toString is parsed back by getLicense. The version and the past expiry
        // survive the round trip, and the same rule rejects the copy.
        License lic = License.getLicense(limited(-1).toString());
        assertEquals(2, lic.getVersion());
        assertFalse(lic.isValid());
        assertEquals("License has expired.", lic.getInvalidReason());
    }
}
