/*
 * Sends a recharge request and turns the billing server's JSON reply into an int. requestRecharge
 * builds a form POST of CustomerID and the helper's amount, executes it with 10-second timeouts,
 * and passes the response to responseCode. Any failure along the way is logged and becomes -1,
 * from the connection through to a reply lacking responseCode.
 */
package privodex;

import org.apache.http.HttpResponse;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import http.request.PostRequest;
import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

/** Recharges the account: a form POST (CustomerID, Amount) to the billing URL; the reply's code says how it went. */
public final class RechargeHelper
{
    public final Object context;
    public final String amount;

    public RechargeHelper(final Object context, final String amount)
    {
        this.context = context;
        this.amount = amount;
    }

    public static int requestRecharge(final RechargeHelper helper, final String url, final String customerId)
    {
        try
        {
            final BasicHttpParams httpParams = new BasicHttpParams();
            // Both timeouts are in milliseconds, so an unreachable host fails after about 10
            // seconds rather than blocking the caller indefinitely.
            httpParams.setIntParameter("http.connection.timeout", 10000);
            httpParams.setIntParameter("http.socket.timeout", 10000);
            final PostRequest httpPost = new PostRequest(url);
            final List<BasicNameValuePair> pairs = new ArrayList<>(2);
            pairs.add(new BasicNameValuePair("CustomerID", customerId));
            pairs.add(new BasicNameValuePair("Amount", helper.amount));
            httpPost.entity = new UrlEncodedFormEntity(pairs, (String) null);
            // The target host is taken from the request's own URI.
            return responseCode(new DefaultHttpClient(httpParams).execute(URIUtils.extractHost(httpPost.getUri()), httpPost));
        }
        catch (final Exception e)
        {
            Logger2.logFormatted("Exception during recharge - %s", e);
            return -1;
        }
    }

    /** The code of a billing reply {"responseCode":N,"description":"..."}. */
    public static int responseCode(final HttpResponse response) throws Exception
    {
        // The whole entity is read as one string and must parse as a JSON object, otherwise the
        // exception propagates to the caller.
        final JSONObject reply = new JSONObject(EntityUtils.toString(response.getEntity()));
        Logger2.debug("Response code : %d Description : %s", reply.getInt("responseCode"), reply.optString("description"));
        // getInt throws when responseCode is absent or not a number, while a missing description
        // is logged as empty. For {"responseCode":0,"description":"OK"} the result is 0.
        return reply.getInt("responseCode");
    }
}
