package pl.tormedor.myfrap2;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

/**
 * Starts stubs/backend/Backend.java once per test JVM on the port of SAFE_SERVICE_URL, at the address
 * the JVM's hosts file gives the backend's host name.
 */
public final class BackendReplacement {
    private static final int PORT = Uri.parse(LocalConfiguration.SAFE_SERVICE_URL).getPort();
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            File lib = new File(System.getProperty("backend.lib"));
            String host = InetAddress.getByName(Uri.parse(LocalConfiguration.SAFE_SERVICE_URL).getHost()).getHostAddress();
            long until = System.currentTimeMillis() + 60000;
            while (answers(host)) {
                // the previous test class's backend is still going away
                if (System.currentTimeMillis() > until) throw new IllegalStateException("port taken: " + host);
                Thread.sleep(200);
            }
            Process started = new ProcessBuilder(java, "-cp", lib.getPath(), "stubs/backend/Backend.java", String.valueOf(PORT), host)
                    .redirectErrorStream(true).redirectOutput(new File(lib.getParentFile(), "backend-" + host + ".log")).start();
            process = started;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                started.destroy();
                try {
                    started.waitFor();
                } catch (InterruptedException ignored) {
                }
            }));
            while (!answers(host)) {
                if (System.currentTimeMillis() > until || !started.isAlive()) throw new IllegalStateException("backend did not start");
                Thread.sleep(200);
            }
        }
        for (int tries = 1; ; tries++) {
            try {
                get("/stub/reset");
                return;
            } catch (JSONException e) { // a backend just started on a busy machine can miss the app's 10 s read timeout
                if (tries == 3) throw e;
            }
        }
    }

    private static boolean answers(String host) {
        try (Socket ignored = new Socket(host, PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A GET through the app's own HTTPS path; the answer's JSON. */
    public static JSONObject get(String path) throws Exception {
        HttpConnectionResult result = HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + path);
        return new JSONObject(HttpHelper.readFromHttpStandardOutput(result.is));
    }

    private BackendReplacement() {
    }
}
