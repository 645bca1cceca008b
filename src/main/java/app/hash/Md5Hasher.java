/*
 * Hashes a string by taking the MD5 digest of its bytes in the platform default charset, reading
 * the digest as an integer and writing its absolute value in base 36; digestMd5 logs and returns
 * null when MD5 is unavailable.
 */
package app.hash;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5形式のハッシュ化処理を行う.
 */
public class Md5Hasher implements StringHasher {

    /**
     * バイト型の配列に対してMD5ハッシュ値を算出する.
     * @param bytes バイト型の配列
     * @return MD5ハッシュ値(算出できない場合はnull)
     */
    private byte[] digestMd5(byte[] bytes) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            hash = digest.digest();
        } catch (NoSuchAlgorithmException nsae) {
            Log.e("Md5Hasher", "MD5 is not available.", nsae);
        }
        return hash;
    }

    @Override
    public String hash(String string) {
        byte[] hash = digestMd5(string.getBytes());
        // BigInteger reads the digest as signed two's-complement, so a digest with its top bit set
        // would be negative; abs() keeps a minus sign out of the text.
        BigInteger number = new BigInteger(hash).abs();
        return number.toString(36);
    }
}
