/*
 * Mutable top-up result record whose fields start as empty strings, not null.
 */
package app.topup.ui;

public final class TopUpStatus {

    public String topUpId;
    public String statusId;
    public String statusMessage;

    public TopUpStatus() {
        topUpId = "";
        statusId = "";
        statusMessage = "";
    }

}
