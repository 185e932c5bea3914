/*
 * Computes version-2 license digests with SHA-512 over a binary record of the license fields.
 * DataOutputStream writes the fields, each followed by an int 0 separator. The field order and
 * separators are part of the format, so reordering them changes every V2 digest.
 */
package com.vallezo.maximo.notify.util.hash;

import com.vallezo.maximo.notify.util.License;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class LicenseV2HashGenerator extends AbstractLicenseHashGenerator {
	public LicenseV2HashGenerator() {
		// 64 matches the SHA-512 output length in bytes.
		super(64);
	}

	@Override
	protected MessageDigest newMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
		// Uses the JDK's default providers rather than BouncyCastle.
		return MessageDigest.getInstance("SHA512");
	}

	@Override
	protected byte[] generateDigest(MessageDigest digest, License license) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(byteStream);
		try {			
			das.writeInt(0);
			// The application list is written without a null check, so writeUTF throws on null.
			// Strings over 65535 encoded bytes raise UTFDataFormatException, which is rethrown as
			// RuntimeException.
			das.writeUTF(license.getApplicationList());
			das.writeInt(0);
									
			das.writeInt(license.getUserCount());
			das.writeInt(0);
			
			das.writeInt(license.getDeviceCount());			
			das.writeInt(0);
			
			// A null optional field writes nothing, leaving only its separator, so an absent value
			// and a present one give different byte streams.
			if (license.getExpDate() != null) {
				das.writeLong(license.getExpDate().getTimeInMillis());
			}
			das.writeInt(0);
			
			if (license.getDevelopment() != null) {
				das.writeUTF(license.getDevelopment());
			}
			das.writeInt(0);
			if (license.getLicensee() != null) {
				das.writeUTF(license.getLicensee());
			}
			das.writeInt(0);
			
			das.close();
			
			return digest.digest(byteStream.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}

}
