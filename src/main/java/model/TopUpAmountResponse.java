package model;

/** The top-up server's answer to an amount request. */
public final class TopUpAmountResponse {
    public Object balanceStatus = "";
    public Object statusMessage = "";
    public String originalCost = "";
    public String amount = "";
    public String currency = "";
}
