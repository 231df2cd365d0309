/*
 * Sends one twelve-field entry through DatabaseUserLog to a local user log, then checks the JSON
 * answer and that the stored row equals the fields joined by tabs. The fields hold spaces, an
 * ampersand and an equals sign, so an unchanged row shows they arrive intact.
 */
package au.com.garvatro.vrontrack;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import userlog.UserLogServer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUserLogTest {

    @Test
    public void entryReachesTheUserLogIntact() throws Exception {
        Path rows = Files.createTempFile("userlog", ".tsv");
        UserLogServer userLog = MapsActivityTest.startUserLog(rows);
        try {
            String[] entry = {"2026-12-12 10:00:00", "-33.86", "151.2", "1", "0", "Sydney & Surrounds",
                    "heavy traffic", "0", "a b=c", "7", "12.5", "TRACK"};

            // get() blocks until the task finishes and returns its result.
            String result = new DatabaseUserLog().execute(entry).get();

            assertEquals("{\"query_result\":\"SUCCESS\"}", result);
            assertEquals(String.join("\t", entry), Files.readAllLines(rows).get(0));
        } finally {
            userLog.stop();
        }
    }
}
