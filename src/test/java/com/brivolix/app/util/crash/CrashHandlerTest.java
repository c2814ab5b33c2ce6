/*
 * Checks crash reporting through MyApplication against a LocalServer. CrashHandler replaces the
 * default uncaught-exception handler but keeps the one it found and calls it afterwards, so the
 * test installs its own recorder first. Reports are posted asynchronously as a form field
 * appExceptionTrace, so tests wait with HttpSendTest.await before reading the server's requests.
 */
package com.brivolix.app.util.crash;

import com.brivolix.app.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.net.URLDecoder;
import static com.brivolix.app.util.http.HttpSendTest.await;
import static org.junit.Assert.*;

// Crash and bug reports sent to HOST + crash_report_url
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final MyApplication app = AppTestSupport.app();

    @Test
    public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        try (LocalServer server = new LocalServer().serve("/api/app/crash", "{\"res_code\":1}")) {
            // HOST points at the local server, where the crash path is served.
            app.configGetInfo().put("HOST", server.base());
            Throwable[] handedOn = new Throwable[1];
            // the VM's handler, which the app's hands on to
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
            // Installing after the recorder is set makes the recorder the handler CrashHandler
            // hands on to.
            CrashHandler.getInstance().install(app);
            Exception error = new IllegalStateException("boom");
            // This is now CrashHandler's handler, so one call both reports and forwards.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), error);
            assertSame(error, handedOn[0]);
            await(() -> server.requests.size() == 1);
            assertEquals("/api/app/crash", server.requests.get(0).uri);
            // The body is URL-encoded, so it is decoded before checking for device details and the
            // exception text.
            String body = URLDecoder.decode(server.requests.get(0).bodyText(), "UTF-8");
            for (String part : new String[]{"appExceptionTrace=App Version: 1.0_1", "OS Version: Android ",
                    "Vendor: ", "Model: ", "CPU ABI: ", "IllegalStateException: boom"}) {
                assertTrue(part, body.contains(part));
            }
        }
    }

    @Test
    public void bugReportSendsTraceAndNothingWithoutUrl() throws Exception {
        try (LocalServer server = new LocalServer().serve("/bug", "{\"res_code\":1}")) {
            // With an empty report URL, bugReport sends nothing.
            app.configGetInfo().put("crash_report_url", "");
            app.bugReport("first");
            app.configGetInfo().put("crash_report_url", server.base() + "/bug");
            app.bugReport("second");
            // After the first request arrives, a further 200 ms gives any stray first report time
            // to show up before counting.
            await(() -> server.requests.size() > 0);
            Thread.sleep(200);
            assertEquals(1, server.requests.size());
            assertTrue(server.requests.get(0).bodyText().startsWith("appExceptionTrace=second&"));
        }
    }
}
