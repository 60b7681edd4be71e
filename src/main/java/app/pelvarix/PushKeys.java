/*
 * Loads the device's P-256 Web Push keypair and 16-byte auth secret from private preferences, or
 * on first use generates them and saves all three as Base64 text. get is synchronized on the
 * class, so two threads in one process cannot both find the keys missing and save different pairs.
 * uncompressed builds the 65-byte public point from the key's coordinates, using copy32 to fit
 * each coordinate into exactly 32 bytes.
 */
package app.pelvarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The device's Web Push keypair + auth secret, made lazily and kept in
 * SharedPreferences.
 */
final class PushKeys {

    final ECPublicKey publicKey;
    final ECPrivateKey privateKey;
    final byte[] auth;

    PushKeys(ECPublicKey pub, ECPrivateKey priv, byte[] auth) {
        this.publicKey = pub;
        this.privateKey = priv;
        this.auth = auth;
    }

    /** The keypair, creating and persisting it on first use. */
    static synchronized PushKeys get(Context ctx) throws Exception {
        SharedPreferences p = ctx.getSharedPreferences("pelvarix.push", Context.MODE_PRIVATE);
        String pub = p.getString("pub", null);
        String priv = p.getString("priv", null);
        String auth = p.getString("auth", null);

        KeyFactory kf = KeyFactory.getInstance("EC");
        // The stored keys are used only if all three values are present; if any one is missing, a
        // new keypair and a new secret overwrite all three.
        if (pub != null && priv != null && auth != null) {
            return new PushKeys(
                (ECPublicKey) kf.generatePublic(new X509EncodedKeySpec(Base64.decode(pub, Base64.NO_WRAP))),
                (ECPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(priv, Base64.NO_WRAP))),
                Base64.decode(auth, Base64.NO_WRAP));
        }

        // First use: generate and persist.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = gen.generateKeyPair();
        byte[] a = new byte[16];
        new SecureRandom().nextBytes(a);
        p.edit()
            .putString("pub", Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP))
            .putString("priv", Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP))
            .putString("auth", Base64.encodeToString(a, Base64.NO_WRAP))
            .apply();
        return new PushKeys((ECPublicKey) kp.getPublic(), (ECPrivateKey) kp.getPrivate(), a);
    }

    /** 65-byte uncompressed X9.62 point (0x04 || X || Y) — the shape Web Push uses. */
    byte[] uncompressed() {
        byte[] out = new byte[65];
        out[0] = 0x04;
        copy32(publicKey.getW().getAffineX(), out, 1);
        copy32(publicKey.getW().getAffineY(), out, 33);
        return out;
    }

    /**
     * BigInteger.toByteArray is big-endian and signed, so it can return 33 bytes with a leading
     * zero sign byte, or fewer than 32 bytes. With 33 bytes, start is 1 and len is 32. With 31
     * bytes, len is 31 and the copy begins one byte later, so the byte left in front is the zero
     * from the new array.
     */
    static void copy32(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int start = Math.max(0, b.length - 32);
        int len = b.length - start;
        System.arraycopy(b, start, out, off + 32 - len, len);
    }

    /**
     * Web Push carries keys in unpadded URL-safe Base64 on a single line.
     */
    static String b64url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
