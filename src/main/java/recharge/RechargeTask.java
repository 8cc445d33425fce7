/*
 * Recharge request run as an AsyncTask. It shows a progress dialog, contacts the server off the UI
 * thread, then turns the integer result into an alert or a toast. doInBackground returns -1 when
 * url, customerId or token is null. With rechargeType 2 it posts a form to url through
 * sendRechargeRequest; otherwise it delegates to RechargeHelper.requestRecharge. The constructor
 * sets rechargeType to 1, and that value selects both the request path and several result
 * messages.
 */
package recharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.call.proximity.ActionClickListener;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import privodex.RechargeHelper;
import org.apache.http.message.BasicNameValuePair;
import http.request.EnclosingRequest;
import http.request.PostRequest;
import logging.Logger2;

import java.util.ArrayList;

public final class RechargeTask extends AsyncTask
{
  public final ProgressDialog progressDialog;
  public AlertDialog dialog;
  public final RechargeHelper host;
  public final String url,customerId,token;
  public final int rechargeType;

  /**
   * host.context must be an Android Context, or the casts here and in showAlert throw. The
   * indeterminate dialog is built once and reused by onPreExecute.
   */
  public RechargeTask(final RechargeHelper host,final String url,final String customerId,final String token)
  {
    this.host=host;
    Logger2.info("RechargeAyncTask constructor");
    this.url = url;
    this.customerId = customerId;
    this.token = token;
    rechargeType=1;
    progressDialog=new ProgressDialog((Context)host.context);
    progressDialog.setIndeterminate(true);
    progressDialog.setTitle("Processing");
  }

  /**
   * Builds a non-cancelable alert whose Ok button is an ActionClickListener bound to this task.
   * The created dialog replaces any earlier one kept in dialog.
   */
  public final void showAlert(final String title,final String msg)
  {
    final AlertDialog.Builder builder=new AlertDialog.Builder((Context)host.context)
      .setTitle(title).setMessage(msg).setCancelable(false)
      .setPositiveButton("Ok",new ActionClickListener(2,RechargeTask.this));
    dialog=builder.create();
    dialog.show();
  }

  /**
   * Posts five form fields to url and returns RechargeHelper.responseCode of the reply. Any
   * exception, network failure included, yields -1, which onPostExecute reports as a generic
   * failure.
   */
  public final int sendRechargeRequest(final String customerID,final String amount,final String currency,final String paymentType,final String txID)
  {
    Logger2.debug("*******Inside rechargeRequestForPaypal*******");
    try
    {
      final HttpClient client=new DefaultHttpClient();
      final EnclosingRequest httpPost=new PostRequest(url);
      final ArrayList pairs=new ArrayList<>(1);
      pairs.add(new BasicNameValuePair("CustomerID",customerID));
      pairs.add(new BasicNameValuePair("paymentType",paymentType));
      pairs.add(new BasicNameValuePair("Transaction_Ref",txID));
      pairs.add(new BasicNameValuePair("Amount",amount));
      pairs.add(new BasicNameValuePair("Currency",currency));
      httpPost.entity=new UrlEncodedFormEntity(pairs,(String)null);
      return RechargeHelper.responseCode(client.execute(URIUtils.extractHost(httpPost.getUri()),httpPost));
    }
    catch(final Exception e)
    {
      Logger2.logFormatted("Exeption during rechargeRequestForOnlinePayments - %s",e);
      return -1;
    }
  }

  @Override
  public final Object doInBackground(final Object... object)
  {
    // For rechargeType 2, indices 0 to 3 are amount, transaction id, currency and payment type, in
    // that order.
    final String[] strParams=(String[])object;
    try
    {
      final String url = this.url;
      if((url==null)||(customerId==null)||(token==null))
        return -1;
      if(rechargeType==2)//online recharge
      {
        Logger2.info("calling rechargeRequestForOnlinePayments....");
        final String amount=strParams[0],txID=strParams[1],currency=strParams[2],payType=strParams[3];
        return sendRechargeRequest(customerId,amount,currency,payType,txID);
      }
      else
      {
        return RechargeHelper.requestRecharge(host,url,customerId);
      }
    }
    catch(final Exception e)
    {
      e.printStackTrace();
    }
    // Reached only after an exception has been caught, and it maps to the generic failure branch.
    return -1;
  }

  @Override
  public final void onPostExecute(final Object object)
  {
    final Integer result=(Integer)object;
    // The progress dialog is closed before any alert or toast appears.
    if(progressDialog.isShowing())progressDialog.dismiss();
    String errMsg=null;
    // Each code maps to a fixed message; for example, 103 and 109 both give Invalid User, and any
    // unlisted code falls to the default.
    switch(result)
    {
      case 0:
        showAlert("Success","Recharge Successful");
        break;

      case 101:
        errMsg="Recharge Failed, Internal server error";
        showAlert("Error",errMsg);
        break;

      case 103:
      case 109:
        errMsg="Recharge Failed, Invalid User";
        showAlert("Error", errMsg);
        break;

      case 105:
        errMsg="Recharge Failed, Insufficient Parameter";
        showAlert("Error", errMsg);
        break;

      case 108:
        errMsg="Recharge Failed, Invalid password";
        showAlert("Error", errMsg);
        break;

      case 110:
        // Code 110 returns without showing anything.
        return;

      case 114:
        errMsg="Recharge Failed, Invalid parameter";
        showAlert("Error", errMsg);
        break;

      case 118:
        // Code 118 alerts only for rechargeType 1, 3 or 4; any other type, such as 2, leaves the
        // switch with no message.
        final String successMessage;
        if(rechargeType==1) successMessage="Recharge Successful";
        else if(rechargeType==4) successMessage="Balance transfer Successful";
        else if(rechargeType==3) successMessage="Recharge by pin Successful";
        else break;
        showAlert("Success",successMessage);
        break;

      case 119:
        errMsg="Recharge Failed, Invalid Information";
        showAlert("Error", errMsg);
        break;

      case 120:
        // The text depends on rechargeType: 4 means balance transfer, 3 means pin, and any other
        // value gives the general payment failure.
        errMsg=(rechargeType==4)?"Balance transfer Failed, Payment Failure":((rechargeType==3)?"Recharge by pin failed":"Recharge Failed, Payment Failure");
        showAlert("Error", errMsg);
        break;

      case 121:
        // Codes 121 and 122 show a short toast instead of an alert, so dialog is left unchanged.
        Toast.makeText((Context)host.context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();
        break;

      case 122:
        Toast.makeText((Context)host.context, "Recharge History found", Toast.LENGTH_SHORT).show();
        break;

      case 123:
        errMsg="Recharge Failed, Amount Mismatch";
        showAlert("Error", errMsg);
        break;

      case 124:
        errMsg="Recharge Failed, Currency Mismatch";
        showAlert("Error", errMsg);
        break;

      case 125:
        errMsg="Recharge Failed, Duplicate Request";
        showAlert("Error", errMsg);
        break;

      case 130:
        errMsg="Recharge Failed, Incomplete Payment";
        showAlert("Error", errMsg);
        break;

      case 131:
        errMsg="Recharge Failed, Transaction was cancelled";
        showAlert("Error", errMsg);
        break;

      case 132:
        errMsg="Recharge Failed, Payment refused by aquirer";
        showAlert("Error", errMsg);
        break;

      case 133:
        errMsg="Recharge Failed, Uncertain Payment";
        showAlert("Error", errMsg);
        break;

      // -1 comes from a null url, customerId or token, or from any caught exception; only
      // rechargeType 4 changes the wording.
      case -1:
      default:
        errMsg=(rechargeType==4)?"Balance transfer Failed":"Recharge Failed";
        showAlert("Error", errMsg);
        break;
    }
  }

  /**
   * Runs on the UI thread before doInBackground and shows the dialog created in the constructor.
   */
  @Override
  public final void onPreExecute()
  {
    Logger2.info(">>>>>>>>>>>>>>>>onPreExecute..............");
    progressDialog.setMessage("One Moment...");
    progressDialog.show();
  }
}
