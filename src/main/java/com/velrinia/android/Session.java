/*
 * The signed-in session and the sealing of text the app keeps in its preferences. token() reads
 * the session token that sign-in stored ("" when signed out). seal() encrypts with AES-GCM under a
 * key kept in the Android keystore; where the host has no keystore, the key lives only as long as
 * the process, so text sealed before a restart no longer unseals. unseal() throws on any text it
 * cannot read, which callers take as "drop this item".
 */
package com.velrinia.android;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Session {
    static final String PREFS = "session";
    static final String ALIAS = "velrinia_session";
    private static SecretKey key;

    private Session() {}

    static String token(Context c) {
        return c.getSharedPreferences(PREFS, 0).getString("token", "");
    }

    static String seal(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV(), sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(ByteBuffer.allocate(1 + iv.length + sealed.length)
                    .put((byte) iv.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("seal failed", e);
        }
    }

    static String unseal(String sealed) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Base64.decode(sealed, Base64.NO_WRAP));
        byte[] iv = new byte[in.get()];
        in.get(iv);
        byte[] body = new byte[in.remaining()];
        in.get(body);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(body), StandardCharsets.UTF_8);
    }

    private static synchronized SecretKey key() throws Exception {
        if (key != null) return key;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (!store.containsAlias(ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                generator.init(new android.security.keystore.KeyGenParameterSpec.Builder(ALIAS,
                        android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
                generator.generateKey();
            }
            key = (SecretKey) store.getKey(ALIAS, null);
        } catch (java.security.KeyStoreException | java.security.NoSuchProviderException noKeystore) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = generator.generateKey();
        }
        return key;
    }
}
