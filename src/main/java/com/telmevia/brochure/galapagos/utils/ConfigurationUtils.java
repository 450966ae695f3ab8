package com.telmevia.brochure.galapagos.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;

import com.telmevia.brochure.galapagos.model.Orientation;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {

    public static Orientation getOrientation(Configuration configuration) {
        Orientation orientation;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = Orientation.PORTRAIT;
        } else {
            orientation = Orientation.LANDSCAPE;
        }

        return orientation;
    }

    /**
     * Result is cached statically after the first call. Later calls ignore their context, and
     * concurrent first calls may each compute it.
     */
    public static boolean isDevelopmentBuild(Context context) {
        if (_isDevelopmentBuild == null) {
            try {
                // Look up the signature on the package manager infrastructure.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

                Signature[] signatures = packageInfo.signatures;
                if (signatures == null || signatures.length == 0) {
                    // If we have no signatures, we are in development. This is an edge case where no signature exists.
                    _isDevelopmentBuild = Boolean.TRUE;

                } else {

                    // Examine the signatures for one that matches a development signature
                    boolean hasDebugSignature = false;

                    for (Signature signature : signatures) {
                        // Matches by Signature.hashCode against a fixed constant before falling
                        // back to parsing the certificate.
                        if (signature.hashCode() == DEV_RELEASE_HASHCODE) {
                            hasDebugSignature = true;
                            break;
                        }

                        // Parse the signature and examine the DN for the Android debug certificate
                        final byte[] signatureBytes = signature.toByteArray();
                        final X509Certificate certificate;
                        try {
                            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signatureBytes));

                            // A certificate that fails to parse is skipped, so only a parseable
                            // debug subject or the hash match marks development.
                            if (certificate.getSubjectX500Principal().equals(DEBUG_DN)) {
                                hasDebugSignature = true;
                                break;
                            }

                        } catch (CertificateException e) {
                            // Ignore this exception, since we're trying to be very safe
                        }
                    }

                    _isDevelopmentBuild = hasDebugSignature;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // We're querying our own package name. If it is not found anyway, assume
                // production.
                _isDevelopmentBuild = Boolean.FALSE;
            }
        }
        return _isDevelopmentBuild;
    }

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /** Result cached here of whether we are running a development build or not */
    private static Boolean _isDevelopmentBuild = null;
    /** Signature hash code that marks a development build */
    private static final int DEV_RELEASE_HASHCODE = 348984625;
}
