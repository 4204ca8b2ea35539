/*
 * Checks the app's signing certificate against an expected fingerprint. computeSignature takes the
 * first signature from PackageManager, parses it as an X.509 certificate, and SHA-1 hashes the
 * whole encoding into colon-separated uppercase hex. matchesSignature trims both strings and
 * compares them. A null expected value accepts any signature.
 */
package com.melraro.android.babyonline;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * apk签名验证器
 */
public class SignatureVerifier {

    private Context context;
    private String expectedSignature = null;

    public SignatureVerifier(Context context, String expectedSignature) {
        this.context = context;
        this.expectedSignature = expectedSignature;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so -1 becomes ffffffff and is cut to its
     * last two digits, ff, while 10 becomes a and is padded to 0a. Bytes 10 and -1 therefore
     * render as 0A:FF, and a 20-byte SHA-1 digest gives 59 characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            String hexNumber = Integer.toHexString(bytes[i]);

            // Get rid of high-order ones.
            int hexDigit = hexNumber.length();
            if (hexDigit == 1) {
                hexNumber = "0" + hexNumber;
            }
            if (hexDigit > 2) {
                hexNumber = hexNumber.substring(hexDigit - 2, hexDigit);
            }
            sb.append(hexNumber.toUpperCase());

            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    public boolean matchesSignature() {
        try {
            if (expectedSignature == null) {
                return true;
            }
            else {
                // computeSignature may return null or throw, and either case reaches the catch
                // below and yields false.
                String sig = computeSignature().trim();
                expectedSignature = expectedSignature.trim();
                return sig.equals(expectedSignature) == true;
            }
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    public String computeSignature() {

        String hexString = null;

        try {

            PackageManager pkgManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = null;

            try {
                packageInfo = pkgManager.getPackageInfo(packageName, flags);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // After a NameNotFoundException, which is only logged, packageInfo is null and this
            // line throws a NullPointerException out of the method.
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is used.
            byte[] certificate = signatures[0].toByteArray();


            // Get the signing certificate
            InputStream input = new ByteArrayInputStream(certificate);


            // Generate the certificate using the certificate provider
            CertificateFactory cf = null;
            try {
                cf = CertificateFactory.getInstance("X509");
            } catch (Exception e) {
                e.printStackTrace();
            }
            X509Certificate c = null;
            try {
                c = (X509Certificate) cf.generateCertificate(input);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Get the SHA1 digest of the whole certificate as a hex string
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getEncoded());
            hexString = toHex(publicKey);

        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        // Null when SHA-1 is unavailable or the certificate cannot be re-encoded.
        return hexString;
    }
}
