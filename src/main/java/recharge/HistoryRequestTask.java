package recharge;

import android.os.Handler;

import client.DefaultWebClient;
import client.WebClient;
import com.elvalio.http.params.BasicHttpParams;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import http.request.GetOrHeadRequest;
import logging.Logger2;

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
        final BasicHttpParams httpParams = new BasicHttpParams();
        httpParams.setIntParameter("http.connection.timeout",10000);
        httpParams.setIntParameter("http.socket.timeout",10000);
        final String firstUrl = StunProvider.getStunInfo2().billingUrl.toString()
                                + "/api/addFundAPI.jsp?type=rechargeHistory"
                                + "&historyCount=5&user=" + username
                                + "&password=" + password + "&nonce=";
        // the password is masked in the log output
        Logger2.logFormatted("first Url =  %s", firstUrl.replace("&password=" + password, "&password=***"));
        final WebClient httpClient = new DefaultWebClient(httpParams);
        final GetOrHeadRequest httpGet = new GetOrHeadRequest(firstUrl);
        try
        {
            httpClient.execute(httpGet);
            throw null;
        }
        catch(final Exception ex)
        {
            ex.printStackTrace();
            DialogRunnable r1=new DialogRunnable(this,1);
            handler.post(r1);
            ((RechargeReportActivity)activity).handler.post(new ReportUpdateRunnable((RechargeReportActivity)activity,1));
            Logger2.debug("First request failed");
            return;
        }
    }
}
