package app.dialer;

/** One transfer: a request (service id, type, account type, account number, amount, notification number) or a quote (status, message, total, SMS cost). */
public final class MoneyTransferData {
    public String code = "";
    public String text = "";
    public String detail = "";
    public String number = "";
    public String amount = "";
    public String notificationNumber = "";
}
