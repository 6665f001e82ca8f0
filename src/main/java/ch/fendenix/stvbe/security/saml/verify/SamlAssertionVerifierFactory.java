package ch.fendenix.stvbe.security.saml.verify;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * Erstellt {@link SamlAssertionVerifier} aus einer Konfiguration.
 */
public class SamlAssertionVerifierFactory {

    /** Pfad des Keystores. */
    public static final String KEYSTORE_FILE = "keystore.file";
    /** Passwort des Keystores. */
    public static final String KEYSTORE_PASSWORD = "keystore.password";
    /** Alias des Zertifikats des vertrauenswürdigen Ausstellers. */
    public static final String KEYSTORE_ALIAS = "keystore.alias";

    private static final SamlAssertionVerifierFactory INSTANCE = new SamlAssertionVerifierFactory();

    public static SamlAssertionVerifierFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param config Konfiguration mit keystore.file, keystore.password und keystore.alias
     * @return Verifier, der dem Zertifikat unter keystore.alias vertraut
     * @throws IllegalArgumentException falls ein Schlüssel fehlt, der Keystore nicht lesbar oder der Alias unbekannt ist
     */
    public SamlAssertionVerifier createVerifier(Map<String, String> config) {
        String file = get(config, KEYSTORE_FILE);
        String password = get(config, KEYSTORE_PASSWORD);
        String alias = get(config, KEYSTORE_ALIAS);
        Certificate certificate;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(file);
            try {
                keyStore.load(in, password.toCharArray());
            }
            finally {
                in.close();
            }
            certificate = keyStore.getCertificate(alias);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("keystore " + file + " could not be read", e);
        }
        if (certificate == null) {
            throw new IllegalArgumentException("keystore " + file + " has no certificate with alias " + alias);
        }
        return new CertificateSamlAssertionVerifier(certificate);
    }

    private static String get(Map<String, String> config, String key) {
        String value = config == null ? null : config.get(key);
        if (value == null) {
            throw new IllegalArgumentException("configuration key " + key + " is missing");
        }
        return value;
    }
}
