/*
 * Tests RechargeHelper.requestRecharge against a BillingServer where user 1001 starts at 10.00,
 * checking both the returned response code and the server-side balance; it also tests that
 * DateComparator orders RechargeRecord entries by their parsed time.
 */
package privodex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import recharge.DateComparator;
import recharge.RechargeRecord;
import stubs.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeHelperTest {
    BillingServer billing;

    @Before
    public void start() throws Exception {
        billing = new BillingServer(0).start();
        billing.addUser("1001", "secret", "10.00");
    }

    @After
    public void stop() {
        billing.stop();
    }

    String url(String password) {
        // The password goes into the query as given, without URL encoding.
        return billing.getUrl() + "/api/addFundAPI.jsp?type=recharge&user=1001&password=" + password + "&nonce=";
    }

    @Test
    public void rechargeIsAppliedAndRefusedOnWrongPassword() {
        RechargeHelper helper = new RechargeHelper(RuntimeEnvironment.getApplication(), "5.50");
        // Code 118 means the recharge was applied: 10.00 plus 5.50 gives the 15.50 checked next.
        assertEquals(118, RechargeHelper.requestRecharge(helper, url("secret"), "1001"));
        assertEquals("15.50", billing.getBalance("1001"));
        assertEquals(108, RechargeHelper.requestRecharge(helper, url("wrong"), "1001"));
        // A wrong password (108) and a negative amount (114) are both refused. The balance stays
        // 15.50, and only one recharge is recorded.
        assertEquals(114, RechargeHelper.requestRecharge(new RechargeHelper(null, "-1"), url("secret"), "1001"));
        assertEquals("15.50", billing.getBalance("1001"));
        assertEquals(1, billing.getRecharges("1001").size());
    }

    @Test
    public void recordsSortByDate() {
        // Dates are dd-MM-yyyy, so plain text order would be wrong. By time, 31-12-2025 comes
        // first, then 02-03-2026 09:00, then 10:00, which gives amounts 1, 3, 2.
        List<RechargeRecord> records = new ArrayList<>(Arrays.asList(new RechargeRecord("02-03-2026 10:00:00", "2"),
                new RechargeRecord("31-12-2025 23:59:59", "1"), new RechargeRecord("02-03-2026 09:00:00", "3")));
        records.sort(new DateComparator());
        assertEquals(Arrays.asList("1", "3", "2"), Arrays.asList(records.get(0).amount, records.get(1).amount, records.get(2).amount));
    }

    @Test(timeout = 30000)
    public void slowServerTimesOut() {
        // An 11 s server delay is longer than the helper's 10 s timeout, so -1 is expected. The 30
        // s JUnit timeout ends the test if the helper waits too long.
        billing.setDelayMillis(11000);
        assertEquals(-1, RechargeHelper.requestRecharge(new RechargeHelper(null, "5"), url("secret"), "1001"));
    }
}
