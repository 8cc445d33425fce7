package recharge;

/** The screen HistoryRequestTask reports to. */
public interface RechargeReportListener
{
}
