package app.tls.trust;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.tls.TrustRootIndex;

/**
 * A TrustRootIndex backed by a fixed set of X.509 CA certificates.
 *
 * <p>The CA certificates are grouped by their subject DN, so a certificate's issuer DN selects the
 * candidates that may have signed it.</p>
 */
public final class IssuerCertificateIndex implements TrustRootIndex {

    public final LinkedHashMap<X500Principal, Set<X509Certificate>> certsByIssuer;

    /**
     * Constructs a new TrustRootIndex using the provided CA certificates that is able to determine whether an X.509
     * certificate was issued by one of the CA certificates.
     *
     * @param caCerts Trusted set of CA certificates
     */
    public IssuerCertificateIndex(X509Certificate... caCerts) {
        super();
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        LinkedHashMap<X500Principal, Set<X509Certificate>> result = new LinkedHashMap<X500Principal, Set<X509Certificate>>();

        // Certificates sharing a subject DN share one set. Insertion order is kept, and an
        // identical certificate given twice is stored once. Empty input gives an index that finds
        // nothing.
        for(X509Certificate caCert : caCerts) {
            X500Principal subjectX500Principal = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
            Set<X509Certificate> x509Certificates = result.get(subjectX500Principal);
            if(x509Certificates == null) {
                x509Certificates = new LinkedHashSet<X509Certificate>();
                result.put(subjectX500Principal, x509Certificates);
            }

            x509Certificates.add(caCert);
        }

        certsByIssuer = result;
    }

    @Override
    public final X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        X509Certificate trusted = null;
        X500Principal issuerX500Principal = cert.getIssuerX500Principal();
        Set set = certsByIssuer.get(issuerX500Principal);
        if(set == null) {
            return null;
        }
        else {
            X509Certificate candidate;
            for(Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                candidate = (X509Certificate)iterator.next();

                try {
                    // Any verify failure, such as a wrong key, bad signature or unsupported
                    // algorithm, moves on to the next candidate.
                    cert.verify(candidate.getPublicKey());
                    trusted = candidate;
                } catch(Exception exception) {
                    continue;
                }
                break;
            }

            X509Certificate x509Certificate = trusted;
            return x509Certificate;
        }
    }

    @Override
    public final boolean equals(Object other) {
        boolean flag;
        if(other == this) {
            flag = true;
        } else if(other instanceof IssuerCertificateIndex) {
            flag = Intrinsics.areEqual(((IssuerCertificateIndex)other).certsByIssuer, certsByIssuer);
        } else {
            flag = false;
        }

        return flag;
    }

    @Override
    public final int hashCode() {
        return certsByIssuer.hashCode();
    }
}
