/*
 * Sends one usage record to a remote PHP endpoint on a background thread and logs the server's
 * answer on the UI thread. doInBackground takes twelve strings in a fixed order and URL-encodes
 * each into a GET query string. It then opens the connection and returns the first line of the
 * response, or an "Exception: ..." string on any failure. onPostExecute expects that line to be a
 * JSON object with a query_result field and prints a console message for each outcome.
 */
package au.com.garvatro.vrontrack;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/*
This class is used to perform asynchronous tasks
So AsyncTask which allows you to do background processing and return
results on the UI thread. Basic usage is to extend the AsyncTask class
with three generic types (for example, MyTask extends AsyncTask), and
implement ate least the methods doInBackground and onPostExecute.
 */

public class DatabaseUserLog extends AsyncTask<String, Void, String> {

    protected void onPreExecute() {
    }

    /**
     * params must hold at least twelve entries in the order read below; a null entry makes
     * URLEncoder.encode throw inside the try, where it is caught.
     */
    protected String doInBackground(String... params) {

        String TimeStamp = params[0];
        String Latitude = params[1];
        String Longitude = params[2];
        String StravaOn = params[3];
        String HeartRateOn = params[4];
        String RevGeo = params[5];
        String Traffic = params[6];
        String AutoLock = params[7];
        String GUID = params[8];
        String TrackIID = params[9];
        String Distance = params[10];
        String LogType = params[11];

        String link;
        String data;
        BufferedReader bufferedReader;
        String result;

        try {

            // Each value is encoded as UTF-8 so spaces and ampersands cannot break the query; for
            // example, "a b&c" becomes "a+b%26c".
            data = "?TimeStamp=" + URLEncoder.encode(TimeStamp, "UTF-8");
            data += "&Latitude=" + URLEncoder.encode(Latitude, "UTF-8");
            data += "&Longitude=" + URLEncoder.encode(Longitude, "UTF-8");
            data += "&StravaOn=" + URLEncoder.encode(StravaOn, "UTF-8");
            data += "&HeartRateOn=" + URLEncoder.encode(HeartRateOn, "UTF-8");
            data += "&RevGeo=" + URLEncoder.encode(RevGeo, "UTF-8");
            data += "&Traffic=" + URLEncoder.encode(Traffic, "UTF-8");
            data += "&AutoLock=" + URLEncoder.encode(AutoLock, "UTF-8");
            data += "&GUID=" + URLEncoder.encode(GUID, "UTF-8");
            data += "&TrackIID=" + URLEncoder.encode(TrackIID, "UTF-8");
            data += "&Distance=" + URLEncoder.encode(Distance, "UTF-8");
            data += "&LogType=" + URLEncoder.encode(LogType, "UTF-8");

            // Enter the URL to the PHP page on server
            link = "https://userlog.example/ontrackuserdata.php" + data;

            // No request method is set, so HttpURLConnection sends a GET. getInputStream performs
            // the request and throws on an HTTP error status, which lands in the catch.
            URL url = new URL(link);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Only the first line of the body is read; readLine returns null for an empty body,
            // which onPostExecute reports separately.
            result = bufferedReader.readLine();
            bufferedReader.close();
            con.disconnect();
            return result;
        } catch (Exception e) {
            // The error text is returned rather than thrown, so onPostExecute receives it, fails
            // to parse it as JSON and prints the parse-error message.
            return "Exception: " + e.getMessage();
        }

    }

    protected void onPostExecute(String result) {

        String queryResult;
        // result is null here only when the response body was empty.
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                queryResult = jsonObject.getString("query_result");

                if (queryResult.equals("SUCCESS")) {
                    System.out.println("***$$$ Data inserted successfully.");

                } else if (queryResult.equals("FAILURE")) {
                    System.out.println("***$$$ Data could not be inserted.");

                } else {
                    // Any query_result other than SUCCESS or FAILURE falls into this branch.
                    System.out.println("***$$$ Couldn't connect to remote database.");
                }

            } catch (JSONException e) {
                // A missing query_result key also throws JSONException from getString and ends up
                // here.
                e.printStackTrace();
                System.out.println("***$$$ Error parsing JSON data.");
            }

        } else {
            System.out.println("***$$$ Couldn't get any JSON data.");
        }
    }
}
