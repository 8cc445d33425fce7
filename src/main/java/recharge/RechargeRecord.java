package recharge;

/** One recharge of the history: its date (dd-MM-yyyy HH:mm:ss) and amount, as the billing server lists them. */
public final class RechargeRecord
{
    public final String date, amount;

    public RechargeRecord(final String date, final String amount)
    {
        this.date = date;
        this.amount = amount;
    }
}
