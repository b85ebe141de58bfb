/*
 * Sends one error report with SendErrorToServerTask while no user is signed in, then checks that
 * the test backend recorded exactly one report carrying each field given to the task. The backend
 * and phone state are reset first, so the hit count starts from zero.
 */
package pl.tormedor.myfrap2.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.BackendReplacement;
import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyFrapServerError;
import pl.tormedor.myfrap2.common.VersionInformation;

@RunWith(RobolectricTestRunner.class)
public class SendErrorToServerTaskTest {

    @Test
    public void errorReportReachesTheBackendWithoutASession() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        // Resetting the profile leaves no session, so the report must go through with only the
        // device UID.
        MapsActivityHelper.myProfile.resetToMysteryPerson(null);
        String uid = LocalConfiguration.getUniqueDeviceUID(AppTestSupport.context().getContentResolver(), AppTestSupport.context());

        // As MapsActivity and MyAudioMessagesActivity report running out of memory.
        boolean accepted = new SendErrorToServerTask(uid, "na", new MyFrapServerError("MyAudioMessagesActivity:Failed to allocate",
                "Android_" + VersionInformation.GetAppVersion(AppTestSupport.context()), "OutOfMemoryError")).execute().get();

        // execute().get() blocks until the task finishes, so the backend hit is in place before it
        // is read.
        assertTrue(accepted);
        JSONArray reports = BackendReplacement.get("/stub/errors").getJSONArray("hits");
        assertEquals(1, reports.length());
        JSONObject report = reports.getJSONObject(0);
        assertEquals(uid, report.getString("uid"));
        assertEquals("na", report.getString("email"));
        assertEquals("MyAudioMessagesActivity:Failed to allocate", report.getString("error_message"));
        // The version read from the test context is 1.145, so the app field becomes
        // "Android_1.145".
        assertEquals("Android_1.145", report.getString("error_app"));
        assertEquals("OutOfMemoryError", report.getString("error_tag"));
    }
}
