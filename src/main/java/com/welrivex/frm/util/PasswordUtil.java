package com.welrivex.frm.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Title: PasswordUtil.java
 * </p>
 * <p>
 * Description: decrypts the AES-encrypted passwords of the configuration (AES-128/ECB/PKCS5Padding,
 * given as Base64)
 * </p>
 */
public final class PasswordUtil
{
	private static final Log4jUtil logger = Log4jUtil.getLogger(PasswordUtil.class);

	/**
	 * 16 bytes: AES-128. In hex, for openssl -K: 7765627376722d66726d2e6b65793136
	 */
	private static final byte[] AES_KEY = "websvr-frm.key16".getBytes(StandardCharsets.US_ASCII);

	private PasswordUtil()
	{
	}

	/**
	 * @param encrypted Base64 of the AES-encrypted password
	 * @return the plain password, or null when the value does not decrypt
	 */
	public static String decryptByAes(String encrypted)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
			byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted.trim()));
			return new String(plain, StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			logger.error("[websvr-frm] decryptByAes failed: " + e.toString());
		}
		catch (IllegalArgumentException e)
		{
			logger.error("[websvr-frm] decryptByAes failed, not Base64: " + e.toString());
		}
		return null;
	}
}
