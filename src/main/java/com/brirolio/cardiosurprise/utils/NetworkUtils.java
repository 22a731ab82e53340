/*
 * Client for the workout server. Each public request method checks its arguments and packs them as
 * name/value pairs. It then hands them to sendPost, which sends a form-encoded body, or sendGet,
 * which appends a query string. Both parse a 200 reply body as JSON into a NetworkResult through
 * JsonParser. Network and parse failures are logged and come back as a NetworkResult rather than
 * as exceptions. retrieveFile instead returns the raw response stream for image downloads.
 * Instances hold no state, so callers create a new one per use.
 */
package com.brirolio.cardiosurprise.utils;

import android.text.TextUtils;
import android.util.Log;

import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.PersonalProgress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    public static final String ANONIM_SESSION_ID = "skipped";

    /**
     * Read once at class load, so setting the system property later has no effect. Every endpoint
     * below is this base plus a path.
     */
    private static final String URL_MAIN = System.getProperty("cardiosurprise.server", "http://www.workout-app.example/app/service");
    private static final String URL_REGISTRATION = URL_MAIN + "/register";
    private static final String URL_CIRCUITS_BUNDLES = URL_MAIN + "/getCircuitsBundles";
    private static final String URL_HOW_IT_WORKS = URL_MAIN + "/getHowItWorks";
    private static final String URL_LOGIN = URL_MAIN + "/login";
    private static final String URL_FORGOT_PASSWORD = URL_MAIN + "/forgotPassword";
    private static final String URL_GET_ACHIEVEMENTS = URL_MAIN + "/getAchievements";
    private static final String URL_POST_ACHIEVEMENTS = URL_MAIN + "/postAchievements";
    private static final String URL_GET_UNLOCKED_CIRCUITS = URL_MAIN + "/getUnlockedCircuits";
    private static final String URL_POST_UNLOCKED_CIRCUITS = URL_MAIN + "/postUnlockedCircuits";
    private static final String URL_ADD_PURCHASED_BUNDLE = URL_MAIN + "/addPurchasedCircuitBundle";
    private static final String URL_UPDATE_PROFILE = URL_MAIN + "/set_profile";

    /**
     * Both in milliseconds: 15 s to connect and 90 s per read. Only sendPost and retrieveFile
     * apply them.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 90000;

    /**
     * Form field names sent to the server. They are URL-encoded on POST, so
     * "lastThreeCircuitDates[0]" goes out as "lastThreeCircuitDates%5B0%5D".
     */
    private static final String TYPE = "type";
    private static final String FIRSTNAME = "firstname";
    private static final String LASTNAME = "lastname";
    private static final String EMAIL = "email";
    private static final String ID = "id";
    private static final String PASSWORD = "password";
    private static final String SESSION_ID = "sessionId";
    private static final String CIRCUIT_NAMES = "circuitNames";
    private static final String ENDURANCE = "endurance";
    private static final String AGILITY = "agility";
    private static final String COMMITMENT = "commitment";
    private static final String CM_THREE_DATES0 = "lastThreeCircuitDates[0]";
    private static final String CM_THREE_DATES1 = "lastThreeCircuitDates[1]";
    private static final String CM_THREE_DATES2 = "lastThreeCircuitDates[2]";
    private static final String CM_START_DATE = "commitmentStartingDate";
    private static final String BUNDLE_ID = "circuitBundleId";
    private static final String TRANSACTION_RECEIPT = "transactionReceipt";

    /**
     * Throws IllegalStateException before any request if type or firstname is empty, or if email
     * is empty when the type is "native". Other null arguments are simply left out of the body by
     * getQuery.
     */
    public NetworkResult registerUser(final String aType, final String aFirstname, final String aLastname,
                                      final String aEmail, final String aId, final String aPassword) {
        checkMandatory(TYPE, aType);
        checkMandatory(FIRSTNAME, aFirstname);

        if ("native".equals(aType)) {
            checkMandatory(EMAIL, aEmail);       //if native non empty email argument
        }


        return sendPost(URL_REGISTRATION,
                new BasicNameValuePair(TYPE, aType),
                new BasicNameValuePair(FIRSTNAME, aFirstname),
                new BasicNameValuePair(LASTNAME, aLastname),
                new BasicNameValuePair(EMAIL, aEmail),
                new BasicNameValuePair(ID, aId),
                new BasicNameValuePair(PASSWORD, aPassword));
    }

    public NetworkResult getCircuitBundles(final String aSessionId) {
        return sendPost(URL_CIRCUITS_BUNDLES,
                new BasicNameValuePair(SESSION_ID, aSessionId));
    }

    public NetworkResult getHowItWorks() {
        return sendGet(URL_HOW_IT_WORKS);
    }

    public NetworkResult loginUser(final String aEmail, final String aPassword) {
        return sendPost(URL_LOGIN,
                new BasicNameValuePair(EMAIL, aEmail),
                new BasicNameValuePair(PASSWORD, aPassword));
    }

    public NetworkResult updateProfile(final String aSessionId , final String aEmail , final String aFirstName , final String aLastname , final String aPassword) {
        // A null password would already be dropped by getQuery, but an empty one would go out as
        // "password=". This branch leaves the field out entirely.
        if (TextUtils.isEmpty(aPassword)){

            return sendPost(URL_UPDATE_PROFILE,
                    new BasicNameValuePair(SESSION_ID, aSessionId),
                    new BasicNameValuePair(EMAIL, aEmail),
                    new BasicNameValuePair(FIRSTNAME, aFirstName),
                    new BasicNameValuePair(LASTNAME, aLastname));



        }
        return sendPost(URL_UPDATE_PROFILE,
                new BasicNameValuePair(SESSION_ID, aSessionId),
                new BasicNameValuePair(EMAIL, aEmail),
                new BasicNameValuePair(PASSWORD, aPassword),
                new BasicNameValuePair(FIRSTNAME, aFirstName),
                new BasicNameValuePair(LASTNAME, aLastname));
    }

    public NetworkResult forgotPassword(final String aEmail) {
        return sendPost(URL_FORGOT_PASSWORD,
                new BasicNameValuePair(EMAIL, aEmail));
    }

    public NetworkResult getAchievements (final String aSessionId) {
        return sendGet(URL_GET_ACHIEVEMENTS,
                new BasicNameValuePair(SESSION_ID, aSessionId));
    }

    /**
     * Each boxed argument is turned into a string with toString, so every one must be non-null.
     */
    private NetworkResult postAchievements(String aSessionId , Float aEndurance, Integer aAgility,
                                          Integer aCommitment, Integer aDate0, Integer aDate1, Integer aDate2, Long aStartDate) {
        return sendPost(URL_POST_ACHIEVEMENTS,
                new BasicNameValuePair(SESSION_ID, aSessionId),
                new BasicNameValuePair(ENDURANCE, aEndurance.toString()),
                new BasicNameValuePair(AGILITY, aAgility.toString()),
                new BasicNameValuePair(COMMITMENT, aCommitment.toString()),
                new BasicNameValuePair(CM_THREE_DATES0, aDate0.toString()),
                new BasicNameValuePair(CM_THREE_DATES1, aDate1.toString()),
                new BasicNameValuePair(CM_THREE_DATES2, aDate2.toString()),
                new BasicNameValuePair(CM_START_DATE,aStartDate.toString()));
    }

    /**
     * Converts endurance from minutes to hours, e.g. 90 minutes gives 1.5. It needs at least three
     * commitment dates, because indexes 0 to 2 are read and a shorter list throws
     * IndexOutOfBoundsException. The server's reply is not returned to the caller.
     */
    public void postAchievements (final String aSessionId, final PersonalProgress aPersonalProgress) {
        Float endurance = aPersonalProgress.getEnduranceMinutes()/60.0F;
        Integer agility = aPersonalProgress.getAgility();
        Integer commitment = aPersonalProgress.getCommitment();
        Long startDate = aPersonalProgress.getCommitmentStartDate();
        ArrayList<Long> commitmentDates = aPersonalProgress.getCommitmentLastDates();
        Integer date0 = (int) commitmentDates.get(0).longValue();
        Integer date1 = (int) commitmentDates.get(1).longValue();
        Integer date2 = (int) commitmentDates.get(2).longValue();

        postAchievements(aSessionId, endurance, agility, commitment, date0, date1, date2, startDate);
    }

    /**
     * aBundleId must be non-null because it is turned into a string with toString.
     */
    public NetworkResult addPurchasedCircuitBundle (final String aSessionId, final Integer aBundleId, final  String aTransactionReceipt) {
        return sendPost(URL_ADD_PURCHASED_BUNDLE,
                new BasicNameValuePair(SESSION_ID, aSessionId),
                new BasicNameValuePair(BUNDLE_ID, aBundleId.toString()),
                new BasicNameValuePair(TRANSACTION_RECEIPT, aTransactionReceipt));
    }

    public NetworkResult getUnlockedCircuits(final String aSessionId) {
        return sendGet(URL_GET_UNLOCKED_CIRCUITS,
                new BasicNameValuePair(SESSION_ID, aSessionId));
    }

    public NetworkResult postUnlockedCircuit(final String aSessionId, final String aCircuitName) {
        return sendPost(URL_POST_UNLOCKED_CIRCUITS,
                new BasicNameValuePair(SESSION_ID, aSessionId),
                new BasicNameValuePair(CIRCUIT_NAMES, aCircuitName));
    }

    /**
     * Fails fast with the field name in the message, e.g. "email can not be empty".
     */
    private void checkMandatory (final String aMessage, final String aValue) {
        if (TextUtils.isEmpty(aValue)) {
            throw new IllegalStateException(aMessage + " can not be empty");
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body and skips pairs whose value is null. For
     * example, (email,"a b"), (id,null), (type,"x") gives "email=a+b&type=x".
     */
    private String getQuery(final List<NameValuePair> aParams)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (final NameValuePair pair : aParams) {
            if (pair.getValue() != null) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return result.toString();
    }

    /**
     * Joins the lines without separators, so line breaks in the body are dropped. Any read failure
     * is rethrown unchecked, and the catch blocks in sendPost and sendGet handle it.
     */
    private String readEntity(final InputStream aIn) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(aIn));
            StringBuilder sb = new StringBuilder();
            String read;

            while ((read = reader.readLine()) != null) {
                sb.append(read);
            }

            return sb.toString();
        } catch (final Exception e) {
            Log.e(TAG, "Error while reading entity", e);
            throw new RuntimeException(e);
        } finally {
            close(reader);
        }
    }

    /**
     * Returns the open response stream only for HTTP 200, and null for other codes or errors. The
     * caller must close the stream, as saveFileToCache does.
     */
    public InputStream retrieveFile(final String aUrl) {
        String url = aUrl;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            if (conn.getResponseCode() == HttpStatus.SC_OK) {
                Log.d(TAG, "Send to " + url + " complete!");
                return conn.getInputStream();
            }
        } catch (final Exception e) {
            Log.e(TAG, "Error while sendidng string to " + url, e);
        }
        return null;
    }

    /**
     * Close failures are ignored so that cleanup never hides the original result or exception.
     */
    private void close(final Closeable aCloseable) {
        try {
            if (aCloseable != null) {
                aCloseable.close();
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Never throws. On an exception the caller gets an empty NetworkResult with no response code
     * set. On a non-200 reply it gets an empty result that carries only the code.
     */
    private NetworkResult sendPost(final String aUrl, final BasicNameValuePair ... aParams) {
        NetworkResult result = new NetworkResult();
        String url = aUrl;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            if (aParams != null) {
                for (BasicNameValuePair bp : aParams) {
                    params.add(bp);
                }
            }

            // Getting the output stream opens the connection, so the body must be fully written
            // before the response code is read. The later connect() call then has no effect.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(params));
            writer.close();
            os.close();

            conn.connect();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpStatus.SC_OK) {
                Log.d(TAG, "Send to " + url + " complete!");

                String entity = readEntity(conn.getInputStream());
                Log.d(TAG, "DATA: " + entity);

                NetworkResult parsed = JsonParser.unmarshall(entity, NetworkResult.class);
                // An empty body parses to null and leaves the result without a status.
                if (parsed != null) {
                    result = parsed;
                }
            }

            // Set after parsing, so a successful result carries the HTTP code along with the
            // parsed fields.
            result.setHttpResponseCode(responseCode);
        } catch (final Exception e) {
            Log.e(TAG, "Error while sendidng string to " + url, e);
        }

        return result;
    }

    /**
     * Unlike sendPost, this method neither URL-encodes the query values nor applies the timeouts.
     * On a 200 reply the result gets no HTTP code, because only non-200 codes are recorded.
     */
    private NetworkResult sendGet(final String aUrl, final BasicNameValuePair ... aParams) {
        NetworkResult result = new NetworkResult();
        String url = aUrl;
        try {
            String query = "";

            if (aParams != null) {
                for (BasicNameValuePair bp : aParams) {
                    if (query.length() > 0) {
                        query += "&";
                    }
                    // For example, sessionId "abc" gives "?sessionId=abc" on the URL.
                    query += bp.getName() + "=" + bp.getValue();
                }
            }

            if (query.length() > 0) {
                url += "?" + query;
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpStatus.SC_OK) {
                String data = readEntity(conn.getInputStream());
                Log.d(TAG, "GET: " + data);

                NetworkResult parsed = JsonParser.unmarshall(data, NetworkResult.class);
                if (parsed != null) {
                    result = parsed;
                }
            } else {
                result.setHttpResponseCode(responseCode);
            }
        } catch (final Exception e) {
            Log.e(TAG, "Error while sendidng string to " + url, e);
        }

        return result;
    }

}
