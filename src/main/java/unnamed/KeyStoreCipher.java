package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short values (the "remember me" credentials) with an AES key made once per alias and
 * kept in the app's private preferences. An encrypted value is "iv:ciphertext", both in Base64.
 * Any failure of the cipher reaches the caller as one of the exceptions init declares.
 */
public class KeyStoreCipher {
    private static SharedPreferences keys;

    public static void init(Context context, String alias) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        keys = context.getSharedPreferences("KeyStoreCipher", Context.MODE_PRIVATE);
        if (!keys.contains(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            keys.edit().putString(alias, Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP)).commit();
        }
    }

    public static String encrypt(String alias, String value) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] data = run(Cipher.ENCRYPT_MODE, alias, iv, value.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String alias, String encrypted) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        String[] parts = encrypted.split(":");
        byte[] data = run(Cipher.DECRYPT_MODE, alias, Base64.decode(parts[0], Base64.NO_WRAP), Base64.decode(parts[1], Base64.NO_WRAP));
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, String alias, byte[] iv, byte[] input) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Base64.decode(keys.getString(alias, ""), Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(input);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // A wrong padding, key or block size (a lost key or a damaged value).
            throw new InvalidAlgorithmParameterException(e.getMessage(), e);
        }
    }
}
