/*
 * Finds the first alias holding a private key with a non-empty certificate chain, writes the chain
 * into one file and the key into another as PEM text, and stops. Other entries are skipped, and
 * when no alias qualifies neither file is written.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;

/**
 * Writes the first private key entry of a loaded key store (the server's PKCS12 certificate) as
 * PEM files for the RTSP server: the certificate chain, and the private key in PKCS#8.
 */
public final class KeyStoreWriter {

    public static void writePemFiles(KeyStore keyStore, String password, File certificateFile, File privateKeyFile) throws Exception {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!keyStore.isKeyEntry(alias)) {
                continue;
            }
            // The entry is unlocked with the password passed in; a wrong one makes getKey throw,
            // which ends writePemFiles before any file is opened.
            Key key = keyStore.getKey(alias, password.toCharArray());
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                continue;
            }
            // Every certificate of the chain goes into the one file in the order the store returns
            // them; FileOutputStream truncates any earlier content on open.
            try (OutputStream output = new FileOutputStream(certificateFile)) {
                for (Certificate certificate : chain) {
                    writePem(output, "CERTIFICATE", certificate.getEncoded());
                }
            }
            try (OutputStream output = new FileOutputStream(privateKeyFile)) {
                writePem(output, "PRIVATE KEY", key.getEncoded());
            }
            return;
        }
    }

    private static void writePem(OutputStream output, String type, byte[] der) throws IOException {
        // Lines break every 64 characters with bare newlines, as PEM expects; no newline follows
        // the last line, hence the one added before the END marker.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        String pem = "-----BEGIN " + type + "-----\n" + encoder.encodeToString(der) + "\n-----END " + type + "-----\n";
        output.write(pem.getBytes(StandardCharsets.US_ASCII));
    }
}
