/*
 * Derives one AES key from the local EC private key and the peer's EC public key, then encrypts
 * and decrypts UTF-8 strings with it. The usual order is to decode both keys, call
 * generateSharedSecret, and only then call encrypt or decrypt. Both ends get the same key because
 * ECDH yields the same secret from either side's pair. Every Base64 step uses NO_WRAP, so encoded
 * keys and messages carry no line breaks.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * EC keys as Base64 (X.509 public, PKCS#8 private), ECDH shared secret hashed with SHA-256 into an AES key,
 * messages as Base64 of a 12-byte IV followed by the AES/GCM cipher text.
 */
public class KeyPairUtils {

	/**
	 * encrypt writes exactly this many IV bytes in front of the cipher text, and decrypt splits
	 * the input at the same offset, so the two must agree.
	 */
	private static final int IV_LENGTH = 12;

	public static PublicKey decodePublicKey(String base64Key, String curveName) throws GeneralSecurityException {
		PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.NO_WRAP)));
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec(curveName));
		ECParameterSpec curve = parameters.getParameterSpec(ECParameterSpec.class);
		// Compares the key's curve with the named curve's. A valid key on a different curve then
		// fails here with GeneralSecurityException instead of failing inside the key agreement.
		if (!((ECPublicKey) key).getParams().getCurve().equals(curve.getCurve()))
			throw new GeneralSecurityException("the public key is not on " + curveName);
		return key;
	}

	public static PrivateKey decodePrivateKey(String algorithm, String base64Key) throws GeneralSecurityException {
		return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(base64Key, Base64.NO_WRAP)));
	}

	public static SecretKey generateSharedSecret(PrivateKey privateKey, PublicKey publicKey) throws GeneralSecurityException {
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(privateKey);
		agreement.doPhase(publicKey, true);
		// The raw ECDH secret is hashed, so the AES key is always 32 bytes (AES-256) whatever the
		// curve size.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
		return new SecretKeySpec(digest, "AES");
	}

	public static String encrypt(String plaintext, SecretKey key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on every call, because GCM must never reuse an IV with the same key.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// 128 is the tag length in bits. doFinal appends a 16-byte tag, so a 5-byte plaintext
		// becomes 21 bytes, then 33 with the IV, before Base64.
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String ciphertext, SecretKey key) throws GeneralSecurityException {
		byte[] in = Base64.decode(ciphertext, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 12 bytes are taken as the IV and the rest, tag included, is decrypted. doFinal
		// throws AEADBadTagException when the text was altered or the key differs.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
