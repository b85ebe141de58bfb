package pl.tormedor.myfrap2;

import java.io.File;
import java.net.Socket;

import org.json.JSONObject;

import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

/** Starts stubs/backend/Backend.java once per test JVM on the port of SAFE_SERVICE_URL. */
public final class BackendReplacement {
    private static final int PORT = 3001;
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "-cp", "target/backend-lib/json.jar", "stubs/backend/Backend.java", String.valueOf(PORT))
                    .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long until = System.currentTimeMillis() + 60000;
            while (true) {
                try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                    break;
                } catch (Exception e) {
                    if (System.currentTimeMillis() > until || !process.isAlive()) throw new IllegalStateException("backend did not start", e);
                    Thread.sleep(200);
                }
            }
        }
        get("/stub/reset");
    }

    /** A GET through the app's own HTTPS path; the answer's JSON. */
    public static JSONObject get(String path) throws Exception {
        HttpConnectionResult result = HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + path);
        return new JSONObject(HttpHelper.readFromHttpStandardOutput(result.is));
    }

    private BackendReplacement() {
    }
}
