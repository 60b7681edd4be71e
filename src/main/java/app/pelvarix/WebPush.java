/*
 * Decrypts a Web Push body in the aes128gcm format. decrypt reads the header, runs ECDH between
 * the device's private key and the sender's public point, then derives a 32-byte secret with the
 * auth secret and both public keys, and from it a 16-byte content key and a 12-byte nonce with the
 * header salt. All bytes after the header are decrypted as one AES-GCM record, and the padding is
 * checked before the text is returned as UTF-8.
 */
package app.pelvarix;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts a Web Push message body encrypted with aes128gcm. */
final class WebPush {

    private WebPush() {}

    /** Decrypt one push body for this device. */
    static String decrypt(byte[] body, PushKeys keys) throws Exception {
        // Header layout: 16-byte salt, 4-byte big-endian record size, 1-byte key-id length, then
        // the key id, here the sender's public key; a body too short for these throws from
        // ByteBuffer.
        ByteBuffer in = ByteBuffer.wrap(body);
        byte[] salt = new byte[16];
        in.get(salt);
        int recordSize = in.getInt();
        int idLen = in.get() & 0xff;
        // 65 bytes is an uncompressed P-256 point, and 18 is the smallest record size the format
        // allows.
        if (idLen != 65 || recordSize < 18) throw new IllegalArgumentException("bad header");
        byte[] sender = new byte[idLen];
        in.get(sender);
        byte[] cipherText = new byte[in.remaining()];
        in.get(cipherText);

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keys.privateKey);
        agreement.doPhase(publicKey(sender), true);
        byte[] shared = agreement.generateSecret();

        byte[] receiver = keys.uncompressed();
        // The info string puts the device's own public key before the sender's key.
        byte[] key = hkdf(keys.auth, shared,
                concat("WebPush: info\0".getBytes(StandardCharsets.US_ASCII), receiver, sender), 32);
        byte[] cek = hkdf(salt, key, "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII), 16);
        byte[] nonce = hkdf(salt, key, "Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII), 12);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, nonce));
        byte[] plain = cipher.doFinal(cipherText);
        // Trailing zero padding is skipped, and the last nonzero byte must be the 0x02 delimiter;
        // e.g. "hi" 0x02 0x00 0x00 stops at index 2 and returns "hi".
        int real = plain.length - 1;
        while (real >= 0 && plain[real] == 0) real--;
        if (real < 0 || plain[real] != 0x02) throw new IllegalArgumentException("bad padding");
        return new String(plain, 0, real, StandardCharsets.UTF_8);
    }

    private static ECPublicKey publicKey(byte[] point) throws Exception {
        // Byte 0 must be 0x04; bytes 1..32 are x and 33..64 are y, read as unsigned big-endian.
        if (point[0] != 0x04) throw new IllegalArgumentException("compressed point");
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        ECPoint ecPoint = new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(ecPoint, spec));
    }

    /**
     * HKDF-SHA256 extract, then one expand block with counter 1, so at most 32 bytes can be
     * returned.
     */
    private static byte[] hkdf(byte[] salt, byte[] input, byte[] info, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(input);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        return Arrays.copyOf(mac.doFinal(), length);
    }

    private static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] p : parts) size += p.length;
        byte[] out = new byte[size];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }
}
