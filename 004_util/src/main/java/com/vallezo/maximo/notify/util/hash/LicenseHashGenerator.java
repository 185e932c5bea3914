package com.vallezo.maximo.notify.util.hash;

import com.vallezo.maximo.notify.util.License;

public interface LicenseHashGenerator {

	/**
	 * Generate the license hash for a given license
	 * 
	 * @param license
	 * @return a license hash
	 */
	String generateHash(License license);

	/**
	 * Generate the digest for the given license
	 * 
	 * @param license
	 * @return the license digest
	 */
	byte[] generateDigest(License license);

	/**
	 * Generate the override key for a given license
	 * 
	 * @param license
	 * @return a license override key
	 */
	String generateOverrideKey(License license);

	/**
	 * Generate the override digest for a given license
	 * 
	 * @param license
	 * @return a license override digest
	 */
	byte[] generateOverrideDigest(License license);

	/**
	 * Decrypt a license hash
	 * 
	 * @param hash The hash to decrypt
	 * @return The decrypted hash 
	 */
	byte[] decryptHash(String hash);

}
