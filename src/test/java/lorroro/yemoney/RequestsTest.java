/*
 * Tests of what screens show when the server is gone or refuses. A reply kept from an earlier call
 * is shown again, a request with nothing kept gives a read error, and a server's error text is
 * toasted.
 */
package lorroro.yemoney;

import static org.junit.Assert.*;

import android.widget.Spinner;

import lorroro.yemoney.utils.AppUtils;
import lorroro.yemoney.utils.DbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class RequestsTest extends StandInTest {

    @Test
    public void aStoppedServerGivesTheKeptReplyWhichIsNotStoredAgainOrAReadError() throws Exception {
        loginAs("ali", "ali123");
        MsendActivity online = Robolectric.buildActivity(MsendActivity.class).setup().get();
        waitFor(() -> text(online, R.id.txtbalance).matches("[\\d.]+"));
        String balance = text(online, R.id.txtbalance);
        // The online call kept its balance reply under cache_getbalance.
        assertTrue(AppUtils.getPref(app, "cache_getbalance").contains(balance));
        // A kept currency reply is planted and the currency table emptied, so currencies can only
        // come from the cache.
        AppUtils.saveCache(app, "getcurrency",
                "{\"success\":\"1\",\"error\":\"\",\"data\":[{\"id\":\"7\",\"curr_name\":\"يورو\",\"price\":\"600\"}]}");
        DbHelper db = new DbHelper(app);
        db.saveRows(db.currencyTable, new java.util.ArrayList<>());

        // The socket takes a free port and then closes, so nothing listens there and every request
        // fails.
        try (ServerSocket free = new ServerSocket(0)) {
            AppUtils.baseUrl = "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
        MsendActivity offline = Robolectric.buildActivity(MsendActivity.class).setup().get();
        Spinner currencies = offline.findViewById(R.id.currency);
        waitFor(() -> currencies.getAdapter() != null && text(offline, R.id.txtbalance).equals(balance));
        assertEquals("يورو", currencies.getAdapter().getItem(1));
        db.close();
        // The cached currency is shown but not written back, so the table stays empty.
        assertEquals(0, count("currencies"));
        // nothing was kept for the transfer companies
        waitFor(() -> "خطأ اثناء قراءة البيانات".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aServerErrorTextIsShown() throws Exception {
        loginAs("ali", "ali123");
        // A stale token makes the server answer with an error text, which appears as a toast.
        AppUtils.setPref(app, "token", "stale");
        home();
        waitFor(() -> "يجب تسجيل الدخول".equals(ShadowToast.getTextOfLatestToast()));
    }
}
