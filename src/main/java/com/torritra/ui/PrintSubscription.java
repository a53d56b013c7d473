/*
 * Checks print-subscription status off the main thread. setInfo supplies the request JSON, which
 * doInBackground posts; onPostExecute then turns the JSON reply into a stored subscription and
 * unlocked issues. An attached listener hears onTaskStart before the request, then a message
 * dialog and onTaskComplete, or onTaskCancel if the task is cancelled. setInfo must be called
 * before execute, because the request body is built from info. Both completion and cancellation
 * clear theApp.printSubTask.
 */
package com.torritra.ui;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.torritra.analytics.MAZAnalytics;
import com.torritra.provider.PublicationProvider;
import com.torritra.tetb.R;
import com.torritra.util.Utils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class PrintSubscription extends AsyncTask<Void, Integer, JSONObject> {

    MagAppZineApp theApp;
    JSONObject info;

    public interface OnPrintSubscriptionListener {
        void onTaskStart();

        /**
         * renewalUrl is empty unless the reply carries cds_renewal_url and has no show_inapp key.
         */
        void onMessageDialog(String title, String msg, String renewalUrl, boolean showInApp);

        /**
         * finished means a non-empty reply came back; success also requires both subscription
         * dates.
         */
        void onTaskComplete(boolean finished, boolean success, String title, String message);

        void onTaskCancel();

    }

    OnPrintSubscriptionListener listener;

    public PrintSubscription(MagAppZineApp app) {
        theApp = app;
    }

    public void setInfo(JSONObject object) {
        info = object;
    }

    public void setOnPrintSubscriptionListener(OnPrintSubscriptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) listener.onTaskStart();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        theApp.printSubTask = null;
        // A null reply, from an empty response body, leaves finished false, so only onTaskComplete
        // is called and no dialog is shown.
        boolean finished = (result != null && result.length() > 0);
        boolean success = false;
        String title = null;
        String message = null;
        String start = null;
        String end = null;
        String cdsRenewalURL = "";
        boolean showInApp = false;
        if (finished) {
            // A non-string value or a date formatting error ends this block early and leaves the
            // remaining fields at their defaults.
            try {
                if (result.has("userMessageTitle"))
                    title = (String) result.get("userMessageTitle");
                if (result.has("userMessageDescription"))
                    message = (String) result.get("userMessageDescription");
                // The mere presence of show_inapp, whatever its value, selects in-app mode, and
                // cds_renewal_url is then ignored.
                if (result.has("show_inapp")) {
                    showInApp = true;
                } else if (result.has("cds_renewal_url")) {
                    cdsRenewalURL = (String) result.get("cds_renewal_url");
                }
                if (result.has("enddate"))
                    end = Utils.formatDate((String) result.get("enddate"));
                if (result.has("startdate"))
                    start = Utils.formatDate((String) result.get("startdate"));
            } catch (Exception e) {
            }

            // Success needs both formatted dates to be non-empty; a reply with only a message,
            // like the error reply from doInBackground, shows the dialog but stores nothing.
            if (start != null && start.length() > 0 && end != null && end.length() > 0) {
                success = true;
                ContentValues values = new ContentValues();
                // Writes a zero-price subscription row under the fixed id print.sub;
                // purchase_status is written only outside in-app mode.
                values.put("_id", "print.sub");
                if (!showInApp) {
                    values.put("purchase_status", "2");
                }
                values.put("subscription_price", "0");
                values.put("subscription_localized_price", "0");
                values.put("subscription_start_date", start);
                values.put("subscription_end_date", end);

                theApp.getContentResolver().insert(PublicationProvider.SubscriptionData.CONTENT_URI, values);

                theApp.unlockIssues();

                MAZAnalytics.getInstance().logEvent(MAZAnalytics.EventType.kPrintSubscriptionLoginEvent, null);
            }

            if (listener != null) {
                if (showInApp) {
                    // In in-app mode the original request info is handed to the app before the
                    // dialog is requested.
                    theApp.putPrintSubscriptionInAppData(info);
                }
                listener.onMessageDialog(title, message, cdsRenewalURL, showInApp);
            }
        }
        if (listener != null) listener.onTaskComplete(finished, success, title, message);
    }

    @Override
    protected void onCancelled() {
        theApp.printSubTask = null;
        if (listener != null) listener.onTaskCancel();
        super.onCancelled();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {

        JSONObject jsonResult = null;

        DefaultHttpClient httpclient = new DefaultHttpClient();
        String printSubUrl = theApp.getString(R.string.print_subscription_status_url);
        HttpPost httppostreq = new HttpPost(printSubUrl);
        StringEntity se = null;

        try {
            se = new StringEntity(info.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        se.setContentType("application/json;charset=UTF-8");
        se.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
        httppostreq.setEntity(se);

        try {
            HttpResponse httpresponse = httpclient.execute(httppostreq);
            HttpEntity resultentity = httpresponse.getEntity();

            InputStream inputstream = resultentity.getContent();
            Header contentencoding = httpresponse.getFirstHeader("Content-Encoding");

            // A gzip Content-Encoding header means the body is compressed, so the stream is
            // wrapped to inflate it before it is read.
            if (contentencoding != null && contentencoding.getValue().equalsIgnoreCase("gzip")) {
                inputstream = new GZIPInputStream(inputstream);
            }

            String resultstring = Utils.convertStreamToString(inputstream);
            inputstream.close();
            if (resultstring != null && resultstring.length() > 0) {
                System.out.print(resultstring + "\n\n" + httppostreq.toString().getBytes());
                jsonResult = new JSONObject(resultstring);
            }
        } catch (Exception e) {
            jsonResult = new JSONObject();
            try {
                jsonResult.put("userMessageTitle", "Error");
                jsonResult.put("userMessageDescription", "Some error occurred.Please try again.");
            } catch (Exception e1) {
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return jsonResult;
    }
}
