/*
 * Turns a License into a version-specific digest and encrypts it with an RSA private key to
 * produce a Base64 hash or override key. It also reverses that with an embedded public key to
 * recover the digest for comparison. Subclasses supply the digest algorithm and the byte layout
 * hashed for each license version. This class owns key loading, cipher setup, Base64 conversion
 * and length normalisation, and newLicenseHashGenerator picks the subclass from the license
 * version. Checked crypto and I/O failures in the public methods surface as RuntimeException.
 */
package com.vallezo.maximo.notify.util.hash;

import com.vallezo.maximo.notify.util.License;
import com.vallezo.maximo.notify.util.LicenseSigner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class AbstractLicenseHashGenerator implements LicenseHashGenerator {
	// PLEASE DO NOT CHANGE public key without regenerating the private key!
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNTShMlIyZMK+dWgYM/N5qE+4V7fvr/HeYT1YCq1gX0HaGjhTdGMMvZRNi9MFj3lapSNgRbTTpkpVpOvjsOIQizhCY76FyJ80OdKI3YSpVA4DvOOdibDJvCaCwUzzilULkFGxAZNaAEjakq5en4LeQvb8NVLwX74cwtm1uma82GwIDAQAB";	
	
	/**
	 * The name is looked up first as a JVM system property and then as an environment variable;
	 * its value is a file path to a Base64 PKCS#8 private key.
	 */
	public static final String PROP_INFORMER_SIGNING_KEY = "INFORMER_SIGNING_KEY";
	/**
	 * Classpath resource used when neither the property nor the variable is set; it is resolved as
	 * an absolute path through LicenseSigner's class.
	 */
	public static final String PRIVATE_KEY_FILE = "/com/vallezo/maximo/notify/util/license.key";
	
	static {
		// Registers BouncyCastle once at class load. The "BC" lookups for the key factory, the
		// cipher and the V1 digest depend on it and would otherwise fail with
		// NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
	}
	/**
	 * Expected digest size in bytes (20 for V1, 64 for V2), used only by decryptHash to trim or
	 * pad decrypted output.
	 */
	private final int digestLength;
	
	public AbstractLicenseHashGenerator(int digestLength) {
		this.digestLength = digestLength;
	}

	/**
	 * Hashes the license with the subclass layout, then encrypts the digest with the key from
	 * newPrivateKeySpec, so generating needs the private key file while verifying does not.
	 */
	@Override
	public String generateHash(License license)  {
	    try {
			MessageDigest msgDigest = newMessageDigest();
		    byte[] digest = generateDigest(msgDigest, license);
		        
		    Cipher cipher  = newCipher(Cipher.ENCRYPT_MODE, newPrivateKey(newKeyFactory(), newPrivateKeySpec()));
		    byte[] enc = cipher.doFinal(digest);
		    
		    return encodeBase64String(enc);		    
		} catch (NoSuchAlgorithmException 
				| NoSuchProviderException 
				| InvalidKeySpecException
				| NoSuchPaddingException
				| InvalidKeyException
				| IllegalBlockSizeException 
				| BadPaddingException e) {
	        throw new RuntimeException(e);
	    }    
	        
	}

	@Override
	public byte[] generateDigest(License license) {
		try {
			return generateDigest(newMessageDigest(), license);
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the same pipeline as generateHash, but over the override layout, which covers only the
	 * license's existing hash, so the license must already carry one.
	 */
	@Override 
	public String generateOverrideKey(License license) {
		try {
			MessageDigest msgDigest = newMessageDigest();
		    byte[] digest = generateOverrideDigest(msgDigest, license);
		        
		    Cipher cipher  = newCipher(Cipher.ENCRYPT_MODE, newPrivateKey(newKeyFactory(), newPrivateKeySpec()));
		    byte[] enc = cipher.doFinal(digest);
		    return encodeBase64String(enc);
		} catch (NoSuchAlgorithmException 
				| NoSuchProviderException 
				| InvalidKeySpecException
				| NoSuchPaddingException
				| InvalidKeyException
				| IllegalBlockSizeException 
				| BadPaddingException e) {
	        throw new RuntimeException(e);
	    }    
	        
	}	
	
	@Override
	public byte[] generateOverrideDigest(License license) {
		try {
			return generateOverrideDigest(newMessageDigest(), license);
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new RuntimeException(e);
		}
	}		
	
	/**
	 * Decrypts with the embedded public key and returns exactly getDigestLength bytes, so the
	 * result can be compared byte for byte with generateDigest.
	 */
	@Override
	public byte[] decryptHash(String hash)  {
	    try {		
			Cipher cipher  = newCipher(Cipher.DECRYPT_MODE, newPublicKey(newKeyFactory(), newPublicKeySpec()));
			byte[] decryptedHash = cipher.doFinal(decodeBase64(hash));
			// Shorter output is right-aligned into a zero-filled array: a 19-byte result for V1
			// (length 20) lands at offset 1, behind one leading zero byte.
			if (decryptedHash.length < getDigestLength()) {
				byte[] rc = new byte[getDigestLength()];
				System.arraycopy(decryptedHash, 0, rc, getDigestLength() - decryptedHash.length, decryptedHash.length);
				return rc;
			} else {			
				// Longer output keeps only the trailing bytes: a 128-byte result for V2 keeps
				// bytes 64 to 127.
				return Arrays.copyOfRange(decryptedHash, decryptedHash.length - getDigestLength(), decryptedHash.length);
			}
	    } catch (NoSuchAlgorithmException 
	    		| NoSuchProviderException
	    		| InvalidKeySpecException 
	    		| NoSuchPaddingException
	    		| InvalidKeyException 
	    		| IllegalBlockSizeException 
	    		| BadPaddingException e) {
	        throw new RuntimeException(e);
	    }    
	}

	protected KeyFactory newKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
		return KeyFactory.getInstance("RSA", "BC");
	}
	
	protected EncodedKeySpec newPrivateKeySpec() {
		URL keyUrl;
		try {
	    	// The order is system property, then environment variable, then the bundled resource.
	    	// The first one present wins even if its file does not exist, and reading it then
	    	// fails with IOException.
	    	if (System.getProperties().containsKey(PROP_INFORMER_SIGNING_KEY)) {
	    		keyUrl = new File(System.getProperty(PROP_INFORMER_SIGNING_KEY)).toURI().toURL();
	    	} else if (System.getenv().containsKey(PROP_INFORMER_SIGNING_KEY)) {
	    		keyUrl = new File(System.getenv(PROP_INFORMER_SIGNING_KEY)).toURI().toURL();
	    	} else {  
	    		keyUrl = LicenseSigner.class.getResource(PRIVATE_KEY_FILE);
	    	}
	      	
	      	// Only the classpath branch can yield null here, which turns a missing resource into a
	      	// NullPointerException carrying this message.
	      	Objects.requireNonNull(keyUrl, "Unable to find license.key file");      
			// The file is read as text and Base64-decoded, so it must hold the PKCS#8 key as
			// Base64 rather than as raw DER.
			return new PKCS8EncodedKeySpec(decodeBase64(IOUtils.toString(keyUrl))); 
		} catch (IOException e) {
			throw new RuntimeException(e);
		} 			
	}
	
	protected EncodedKeySpec newPublicKeySpec() {
		return new X509EncodedKeySpec(decodeBase64(PUBLIC_KEY));		
	}

	protected PrivateKey newPrivateKey(KeyFactory keyFactory, EncodedKeySpec privateKeySpec) throws InvalidKeySpecException {
		return keyFactory.generatePrivate(privateKeySpec);
	}
	
	protected PublicKey newPublicKey(KeyFactory keyFactory, EncodedKeySpec publicKeySpec) throws InvalidKeySpecException {
		return keyFactory.generatePublic(publicKeySpec);
	}	
	
	protected Cipher newCipher(int mode, Key key) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
		// A fresh cipher is built on each call, so no cipher state is shared between calls.
		Cipher rc = Cipher.getInstance("RSA", "BC");
	    rc.init(mode, key);
		return rc;
	}
	
	protected int getDigestLength() {
		return digestLength;
	}

	protected abstract MessageDigest newMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException;

	protected abstract byte[] generateDigest(MessageDigest digest, License license);

	/**
	 * Hashes an int 0, then the license's stored hash as modified UTF-8, then another int 0. It
	 * throws before hashing when the license has no hash.
	 */
	protected byte[] generateOverrideDigest(MessageDigest digest, License license) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream das = new DataOutputStream(byteStream);
        try {
        	das.writeInt(0);
        	if (license.getHash() != null) {
        		das.writeUTF(license.getHash());
        	} else {
        		throw new RuntimeException("Unable to generate an override key for an unsigned license.");
        	}
        	das.writeInt(0);
        	
        	das.close();
        	
        	return digest.digest(byteStream.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}			
	}

	public static LicenseHashGenerator newLicenseHashGenerator(License license) {
		LicenseHashGenerator rc;
		// Versions 1 and 2 map to their generators. Any other version throws IllegalStateException
		// rather than hashing with the wrong layout.
		switch(license.getVersion()) {
		case 1:
			rc = new LicenseV1HashGenerator();
			break;
		case 2:
			rc = new LicenseV2HashGenerator();
			break;
		default:
			 throw new IllegalStateException(license.getVersion() + " license version is unsupported.");
		}
		return rc;
	}

	protected byte[] decodeBase64(String base64String) {
		// Null input returns null rather than throwing.
		return base64String == null ? null : Base64.decodeBase64(base64String.getBytes(StandardCharsets.UTF_8));		
	}

	protected String encodeBase64String(byte[] binaryData) {
		byte[] encodedBytes = Base64.encodeBase64(binaryData);		
		// Base64 output is ASCII, so building the String with the platform charset gives the same
		// text everywhere.
		return encodedBytes == null ? null : new String(encodedBytes);
	}
}
