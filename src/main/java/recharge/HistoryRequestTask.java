/*
 * Background job that fetches up to five recharge records for a user from the billing server and
 * hands them to the report screen. It posts a dialog show before the request and a dismiss
 * afterward through handler. It then appends each history entry to the activity's records, sorts
 * them by date and posts a list refresh to the activity's own handler. On any failure it posts the
 * dismiss and a timeout toast instead. The fields activity, username, password, handler and dialog
 * must all be set before run.
 */
package recharge;

import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import http.request.GetOrHeadRequest;
import logging.Logger2;

import java.util.Collections;

public final class HistoryRequestTask implements Runnable
{
    public RechargeReportListener activity;
    public String username, password;
    public Handler handler;
    public LoadingDialog dialog;

    @Override
    public final void run()
    {
        final DialogRunnable r0=new DialogRunnable(this,0);
        handler.post(r0);
        // The connect and read timeouts are both 10000 ms, so a stalled server ends in the catch
        // branch.
        final BasicHttpParams httpParams = new BasicHttpParams();
        httpParams.setIntParameter("http.connection.timeout",10000);
        httpParams.setIntParameter("http.socket.timeout",10000);
        final String firstUrl = StunProvider.getStunInfo2().billingUrl.toString()
                                + "/api/addFundAPI.jsp?type=rechargeHistory"
                                + "&historyCount=5&user=" + username
                                + "&password=" + password + "&nonce=";
        // the password is masked in the log output
        Logger2.logFormatted("first Url =  %s", firstUrl.replace("&password=" + password, "&password=***"));
        final HttpClient httpClient = new DefaultHttpClient(httpParams);
        final GetOrHeadRequest httpGet = new GetOrHeadRequest(firstUrl);
        try
        {
            final HttpResponse response = httpClient.execute(URIUtils.extractHost(httpGet.getUri()), httpGet);
            final JSONObject reply = new JSONObject(EntityUtils.toString(response.getEntity()));
            // getInt throws when responseCode is absent, which sends even a successfully parsed
            // reply to the catch branch.
            Logger2.debug("Response code : %d Description : %s", reply.getInt("responseCode"), reply.optString("description"));
            final JSONArray history = reply.optJSONArray("history");
            final RechargeReportActivity report = (RechargeReportActivity)activity;
            // A missing history array adds no records, but the code still goes on to the sort and
            // the refresh.
            for(int i = 0; history != null && i < history.length(); i++)
                report.records.add(new RechargeRecord(history.getJSONObject(i).getString("date"), history.getJSONObject(i).getString("amount")));
            Collections.sort(report.records, new DateComparator());
            // The dismiss is posted before the refresh, and both happen only after sorting
            // finishes.
            handler.post(new DialogRunnable(this,1));
            report.handler.post(new ReportUpdateRunnable(report,0));
        }
        catch(final Exception ex)
        {
            // Every failure, parse errors included, dismisses the dialog and shows the timeout
            // toast.
            ex.printStackTrace();
            DialogRunnable r1=new DialogRunnable(this,1);
            handler.post(r1);
            ((RechargeReportActivity)activity).handler.post(new ReportUpdateRunnable((RechargeReportActivity)activity,1));
            Logger2.debug("First request failed");
            return;
        }
    }
}
