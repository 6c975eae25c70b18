/*
 * Sets up HTTPS for the local game servers and starts them. A PKCS12 key store is made once with
 * the JDK's keytool and reused while the file exists. The same store serves as both key and trust
 * material, and its socket factory becomes the default for HttpsURLConnection, so the client
 * trusts the self-signed certificate. GameServer then listens on ports 80, 8080 and 443.
 */
package com.galnenia.server;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the game servers' stand-in on this machine, where the test JVM's hosts file sends the
 * code's host names; HTTPS with a key pair that keytool makes and HttpsURLConnection trusts.
 */
public final class GameServers {
    private static final char[] PASSWORD = "test-only".toCharArray();
    public static final int SHOP_PORT = 8080;
    public static final String SHOP_URL = "http://localhost:" + SHOP_PORT;

    public static GameServer start() throws Exception {
        File store = new File("target/game-servers.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "game", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-storetype", "PKCS12",
                    "-dname", "CN=auth.gameservice.example",
                    "-ext", "SAN=dns:auth.gameservice.example,dns:api.gameservice.example",
                    "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            // A nonzero keytool exit stops setup here, before the missing file could fail the load
            // below.
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the very store that holds the key pair is what makes the self-signed
        // certificate acceptable.
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Sets a JVM-wide default, affecting every HttpsURLConnection opened after this call.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return new GameServer(80, SHOP_PORT, 443, ssl);
    }
}
