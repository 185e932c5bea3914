/*
 * Static helpers that attach a hash to a License or derive an override key for it, with the
 * BouncyCastle provider registered once when the class loads.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.util.hash.AbstractLicenseHashGenerator;
import com.vallezo.maximo.notify.util.hash.LicenseHashGenerator;
import com.vallezo.maximo.notify.util.hash.LicenseV2HashGenerator;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class LicenseSigner {
	static {
		// Register the BouncyCastle security provider
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public static void signLicense(License license) throws Exception{
		// The version is set to 2 before hashing, so signLicense always yields a version-2 license
		// hashed by the V2 generator.
		license.setVersion(2);
		license.setHash(new LicenseV2HashGenerator().generateHash(license));
	}

	public static void signLicenseFor(License license) {
		// Unlike signLicense, this keeps the license's version and hashes with the generator
		// chosen for that license.
		LicenseHashGenerator hashGenerator = AbstractLicenseHashGenerator.newLicenseHashGenerator(license);
		license.setHash(hashGenerator.generateHash(license));
	}
	
	public static String generateOverrideKey(License license) {
		LicenseHashGenerator hashGenerator = AbstractLicenseHashGenerator.newLicenseHashGenerator(license);
		return hashGenerator.generateOverrideKey(license);
	}
}
