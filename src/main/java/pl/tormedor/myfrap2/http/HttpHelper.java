/*
 * Sends JSON requests to the backend over HTTP or HTTPS and returns the status code with the
 * response body stream; it also reads streams into text, formats bytes as hex and hashes
 * certificates. Each HTTPS request first calls trustEveryone, which replaces the process-wide
 * default hostname verifier and SSL socket factory, so every HttpsURLConnection opened afterwards
 * shares them, and the URL passed in is captured for the trust check. Server chains go through
 * customcheckServerTrusted, which validates against the platform trust store for the URL's host
 * and has a single fallback when that fails. The request methods send the current profile's
 * session key and turn I/O errors into response code -1 with a null stream.
 */
package pl.tormedor.myfrap2.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.X509TrustManagerExtensions;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.cryptacular.util.CertUtil;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyFrapServerError;

public class HttpHelper {
    /**
     * Read timeout in milliseconds, 12 seconds, passed to setReadTimeout by the two-argument and
     * one-argument HTTPS overloads.
     */
    public static final int DEFAULT_READ_TIMEOUT = 12000;
    /**
     * A value of 0 makes the request methods skip setReadTimeout, so the connection keeps its own
     * default read timeout.
     */
    public static final int NO_READ_TIMEOUT = 0;
    // the platform's check that the certificate was issued for the host, kept before trustEveryone replaces it
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Reads the whole stream as UTF-8, line by line, and appends "\n" after every line, so a body
     * "a\r\nb" comes back as "a\nb\n". A null stream gives "", and a read error returns whatever
     * was read before it. The stream is not closed here.
     */
    public static String readFromHttpStandardOutput(InputStream is) {
        String ret = "";
        BufferedReader reader;
        if (is != null) {
            try {
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    ret += line + "\n";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Writes each byte as two lowercase hex digits, with joinWith placed between bytes but not
     * after the last one; for example {0x0A, 0xFF} with ":" gives "0a:ff", and a null joinWith
     * gives "0aff".
     */
    public static String toHex(byte[] bytes, String joinWith) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // Integer.toHexString drops leading zeros, so values below 16 need the padding "0" to
            // stay two digits wide.
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
            if (joinWith != null && i + 1 < bytes.length) {
                sb.append(joinWith);
            }
        }
        return sb.toString();
    }

    public static String toHex(byte[] bytes) {
        return toHex(bytes, null);
    }

    /**
     * Hashes the certificate's DER encoding with SHA-1 and formats it as colon-separated hex; the
     * 20-byte digest becomes 40 hex digits plus 19 colons, 59 characters in all.
     */
    public static String certificateToThumbprint(Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
        MessageDigest sha1;
        sha1 = MessageDigest.getInstance("SHA-1");
        sha1.reset();
        try {
            byte[] digest = sha1.digest(certificate.getEncoded());
            return toHex(digest, ":");
        } catch (CertificateEncodingException e) {
            throw e;
        }
    }

    /**
     * Tracks which owners keep a thumbprint alive. A null owner makes the holder permanent, which
     * sets owners to null, and a permanent holder stays permanent and can never be removed.
     */
    static class ThumbprintHolder {
        boolean permanent;
        List<Object> owners = null;

        public ThumbprintHolder(Object owner) {
            permanent = owner == null;
            if (!permanent) {
                owners = new ArrayList<Object>();
                owners.add(owner);
            }
        }

        private void addOwner(Object owner) {
            // permanents ignore new owners
            if (permanent) {
                return;
            }
            // adding new permanent owner
            if (owner == null) {
                // Dropping the list is safe because every other method checks permanent before it
                // touches owners.
                permanent = true;
                owners = null;
            } else {
                // Duplicates are kept, and List.remove takes out one occurrence, so an owner added
                // twice must be removed twice before canRemove returns true.
                owners.add(owner);
            }
        }

        private void removeOwner(Object owner) {
            // permanents don't have owners
            if (permanent) {
                return;
            }

            if (owners != null) {
                owners.remove(owner);
            }
        }

        private boolean canRemove() {
            // The permanent check runs first, which keeps the null owners list of a permanent
            // holder from being dereferenced.
            return !permanent && owners.isEmpty();
        }
    }

    /**
     * Installs a hostname verifier and an SSL socket factory as the defaults for HTTPS connections
     * created later. Any exception during setup is printed and swallowed, and whichever default
     * was not yet replaced stays as it was.
     */
    private static void trustEveryone(final String url) {
        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    // A host must end with one of the configured suffixes and also pass the
                    // platform verifier; because && short-circuits, the platform verifier only
                    // runs for hosts that match a suffix.
                    boolean verified = Arrays.asList(LocalConfiguration.AllowedSSLHostSuffixes).stream()
                            .anyMatch(host -> s.endsWith(host)) && platformHostnameVerifier.verify(s, sslSession);

                    if (!verified) {
                        // On a rejected host, a SendErrorToServerTask carrying the host name is
                        // started before false is returned.
                        new SendErrorToServerTask("0101010101", "na", new MyFrapServerError("SSL: cannot verify:" + s, "Android_XX", "SSLVerify"))
                                .execute();
                    }
                    return verified;
                }
            });
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    try {
                        // The trust-store lookup exceptions are turned into CertificateException,
                        // so the handshake fails instead of going on without a check.
                        customcheckServerTrusted(chain, authType, url);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        throw new CertificateException();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                        throw new CertificateException();
                    }

                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            // openHttpsConnection calls trustEveryone just before it opens its connection, so that
            // connection picks up a factory whose trust manager holds the URL it was built for.
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the first X509TrustManager from the default factory and checks the chain with
     * X509TrustManagerExtensions against the host parsed from url. If that check throws, the
     * method returns normally when any certificate in the chain, not only the leaf, has a subject
     * common name equal to the literal compared below. Otherwise it logs the whole chain and
     * rethrows the original exception.
     */
    private static void customcheckServerTrusted(X509Certificate[] chain,
                                                 String authType, String url) throws NoSuchAlgorithmException, KeyStoreException, CertificateException {
        Uri url2 = Uri.parse(url);
        //THROW EXCEPTION if certificate will not be accepted for a given domain

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's system CA store.
        tmf.init((KeyStore) null);
        X509TrustManager x509TrustManager = null;
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }

        X509TrustManagerExtensions x509TrustManagerExtensions =
                new X509TrustManagerExtensions(x509TrustManager);

        {
            // The log text is collected up front but only written out when the chain is rejected.
            StringBuilder log = new StringBuilder();
            log.append("----> BEGIN against: " + url2.getHost() + "\n");
            for (int i = 0; i < chain.length; ++i) {
                log.append("----> [" + i + "] " + chain[i].toString() + "\n");
            }
            log.append("----> END against: " + url2.getHost() + "\n");
            boolean endorsed = false;
            try {
                //throws exception if chain is not right
                x509TrustManagerExtensions.checkServerTrusted(chain, authType, url2.getHost());
            } catch (CertificateException e) {
                for (int i = 0; i < chain.length; ++i) {
                    log.append("----> DN : " + chain[i].getSubjectX500Principal().getName());
                    if (CertUtil.subjectCN(chain[i]).equals("BigDotSoftware")) {
                        endorsed = true;
                    }
                }
                // Rethrowing the original CertificateException makes the TLS handshake fail.
                if (!endorsed) {
                    e.printStackTrace();
                    Log.w(HttpHelper.class.getName(), log.append("----> FAILED : " + url2.getHost()).toString());
                    throw e;
                }
            }
        }
    }

    /**
     * With null postData the request is a GET that uses the default 12-second read timeout.
     */
    public static HttpConnectionResult openHttpsConnection(String url) {
        return openHttpsConnection(url, null, DEFAULT_READ_TIMEOUT);
    }

    /**
     * The PUT method is only used when postData is non-null; with null postData the request is
     * still a GET.
     */
    public static HttpConnectionResult openHttpsConnection(String url, JSONObject postData, int readTimeout) {
        return openHttpsConnection(url, postData, "PUT", readTimeout);
    }


    /**
     * Works like the four-argument openHttpsConnection, but it accepts any HttpURLConnection,
     * which includes HTTPS ones, and it returns no stream for a 500 response.
     */
    public static HttpConnectionResult openHttpConnectionLegacy(String url, JSONObject postData, String method, int readTimeout) {
        InputStream is = null;
        int responseCode = -1;
        try {
            trustEveryone(url);
            URLConnection con = new URL(url).openConnection();
            if (con instanceof HttpURLConnection) {
                HttpURLConnection httpcon = (HttpURLConnection) con;

                httpcon.setRequestProperty("Content-Type", "application/json");
                // MapsActivityHelper.myProfile must be set before any request: a
                // NullPointerException here is not caught by the IOException handlers below.
                httpcon.setRequestProperty("x-session", MapsActivityHelper.myProfile.getBackendSessionKey());
                httpcon.setAllowUserInteraction(false);
                httpcon.setInstanceFollowRedirects(true);
                httpcon.setUseCaches(false);
                // A zero or negative value leaves the connection's default read timeout in place.
                if (readTimeout > 0)
                    httpcon.setReadTimeout(readTimeout);
                if (postData != null) {
                    // getBytes() uses the default charset, UTF-8 on Android, and Content-Length
                    // counts these bytes, not characters.
                    byte[] out = postData.toString().getBytes();
                    int length = out.length;
                    httpcon.setRequestMethod(method);
                    httpcon.setDoOutput(true);
                    httpcon.setRequestProperty("Content-Length", Integer.toString(length));
                    // try-with-resources closes the output stream, which completes the body before
                    // connect and getResponseCode run.
                    try (DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream())) {
                        wr.write(out);
                    }
                } else {
                    httpcon.setRequestMethod("GET");
                }
                httpcon.connect();
                responseCode = httpcon.getResponseCode();
                // Only 200 yields a stream; a 201 or a 404, for example, returns that code with a
                // null stream.
                if (responseCode == HttpURLConnection.HTTP_OK)
                    is = httpcon.getInputStream();
            } else {
                throw new IOException("URL is not an Http URL");
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return new HttpConnectionResult(responseCode, is);
    }

    /**
     * Main request path for the backend: it sends JSON with the session header and gives back the
     * status with the body on 200, or with the error body on 500.
     */
    public static HttpConnectionResult openHttpsConnection(String url, JSONObject postData, String method, int readTimeout) {
        InputStream is = null;
        int responseCode = -1;
        try {
            trustEveryone(url);
            URLConnection con = new URL(url).openConnection();
            if (con instanceof HttpsURLConnection) {
                HttpsURLConnection httpcon = (HttpsURLConnection) con;

                httpcon.setRequestProperty("Content-Type", "application/json");
                httpcon.setRequestProperty("x-session", MapsActivityHelper.myProfile.getBackendSessionKey());
                httpcon.setAllowUserInteraction(false);
                httpcon.setInstanceFollowRedirects(true);
                httpcon.setUseCaches(false);
                if (readTimeout > 0)
                    httpcon.setReadTimeout(readTimeout);
                if (postData != null) {
                    byte[] out = postData.toString().getBytes();
                    int length = out.length;
                    httpcon.setRequestMethod(method);
                    httpcon.setDoOutput(true);
                    httpcon.setRequestProperty("Content-Length", Integer.toString(length));
                    try (DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream())) {
                        wr.write(out);
                    }
                } else {
                    httpcon.setRequestMethod("GET");
                }
                httpcon.connect();
                responseCode = httpcon.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK)
                    is = httpcon.getInputStream();
                //on 500 hand back the error body
                if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
                    is = httpcon.getErrorStream();
            } else {
                throw new IOException("URL is not an Https URL");
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return new HttpConnectionResult(responseCode, is);
    }

    public static HttpConnectionResult openHttpConnection_legacy(String url) {
        return openHttpConnection_legacy(url, null);
    }

    public static HttpConnectionResult openHttpConnection_legacy(String url, JSONObject postData) {
        return openHttpConnection_legacy(url, postData, "PUT");
    }

    /**
     * Does not call trustEveryone and uses a fixed 10-second read timeout; for HTTPS URLs, any
     * defaults that trustEveryone installed earlier still apply.
     */
    public static HttpConnectionResult openHttpConnection_legacy(String url, JSONObject postData, String method) {

        InputStream is = null;
        int responseCode = -1;
        try {
            URLConnection con = new URL(url).openConnection();
            if (con instanceof HttpURLConnection) {
                HttpURLConnection httpcon = (HttpURLConnection) con;
                httpcon.setRequestProperty("Content-Type", "application/json");
                httpcon.setRequestProperty("x-session", MapsActivityHelper.myProfile.getBackendSessionKey());
                httpcon.setAllowUserInteraction(false);
                httpcon.setInstanceFollowRedirects(true);
                httpcon.setUseCaches(false);
                httpcon.setReadTimeout(10000);
                if (postData != null) {
                    byte[] out = postData.toString().getBytes();
                    int length = out.length;

                    httpcon.setRequestMethod(method);
                    httpcon.setDoOutput(true);
                    httpcon.setRequestProperty("Content-Length", Integer.toString(length));
                    try (DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream()))
                    {
                        wr.write(out);
                    }
                } else {
                    httpcon.setRequestMethod("GET");
                }
                httpcon.connect();
                responseCode = httpcon.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = httpcon.getInputStream();
                }
            } else {
                throw new IOException("URL is not an Http URL");
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return new HttpConnectionResult(responseCode, is);
    }

    /**
     * POSTs the given bytes gzip-compressed as application/octet-stream without a session header.
     * It returns the response stream on 200; any other status or any I/O error gives null.
     */
    public static InputStream openHttpConnectionGZIP(String url, byte[] out) {
        InputStream is = null;
        try {
            URLConnection con = new URL(url).openConnection();
            if (con instanceof HttpURLConnection) {
                HttpURLConnection httpcon = (HttpURLConnection) con;
                httpcon.setRequestProperty("Content-Type", "application/octet-stream");
                httpcon.setAllowUserInteraction(false);
                httpcon.setInstanceFollowRedirects(true);
                httpcon.setUseCaches(false);

                httpcon.setReadTimeout(10000);
                httpcon.setRequestMethod("POST");

                httpcon.setDoOutput(true);
                GZIPOutputStream gzipOutput = new GZIPOutputStream(new BufferedOutputStream(httpcon.getOutputStream()));
                gzipOutput.write(out);
                gzipOutput.flush();
                // Closing the gzip stream writes the gzip trailer and closes the request body,
                // which has to happen before getResponseCode reads the reply.
                gzipOutput.close();

                httpcon.connect();
                int responseCode = httpcon.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = httpcon.getInputStream();
                }

            } else {
                throw new IOException("URL is not an Http URL");
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return is;
    }

    /**
     * Builds a TLS context that trusts only the one certificate read from the file "server.crt",
     * resolved against the process working directory, and sets it on this connection alone. Any
     * failure is printed and leaves conn unchanged.
     */
    private static void configureSocketFactory(javax.net.ssl.HttpsURLConnection conn) {
        try {
            {
                // Load CAs from an InputStream
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = new BufferedInputStream(new FileInputStream("server.crt"));

                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null arguments creates an empty keystore, so the certificate added
                // next is its only entry.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);

                conn.setSSLSocketFactory(context.getSocketFactory());
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored sign-in name, email and profile image URL, where each missing key gives "".
     * It then starts a RequestTask without position when sharing has ended, and with every
     * position field otherwise.
     */
    public static void processMyNewPositionUpdate(Context context, Double lat, Double lng, float accuracy, float speed, double altitude, String locProvider, Long locationDate, boolean sharingEnded, String uid) {
        SharedPreferences pref = context.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
        String displayName = pref.getString("displayName", "");
        String displayEmail = pref.getString("displayEmail", "");
        String urlProfileImg = pref.getString("urlProfileImg", "");


        if (sharingEnded)
            new RequestTask(null, displayName, displayEmail, urlProfileImg, uid)
                    .execute();
        else
            new RequestTask(null, displayName, displayEmail, urlProfileImg, lat, lng, accuracy, speed, altitude, locProvider, locationDate, uid).execute();
    }
}
