/*
 * Posted through a Handler so that the owning HistoryRequestTask's dialog is shown for action 0
 * and dismissed for any other action, on the handler's thread rather than the task's.
 */
package recharge;

public final class DialogRunnable implements Runnable
{
    public final HistoryRequestTask owner;
    public final int action;

    public DialogRunnable(final HistoryRequestTask owner, final int action)
    {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        final HistoryRequestTask owner = this.owner;
        switch(action)
        {
            case 0:
                owner.dialog.show();
                break;

            default:
                owner.dialog.dismiss();
                break;
        }
    }
}
