/*
 * Robolectric tests of MsendActivity, the transfer form. Each test builds the screen and waits
 * until its currency and company lists and its balance have loaded. It then fills the form, sends,
 * and checks the dialog, toast or next screen that follows the server's reply. The chosen company
 * steers the outcome here: company 1 yields a receipt with a transfer number, and company 2 hands
 * over to the operations screen. Helpers read a popup's note, the latest alert's message and how
 * many repeat popups are showing.
 */
package lorroro.yemoney;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import lorroro.yemoney.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

public class MsendTest extends StandInTest {
    /**
     * This success text appears as a toast, as the receipt dialog's text, and at the start of the
     * receipt note.
     */
    private static final String SENT = "تم ارسال الحوالة بنجاح";

    @Test
    public void transferTileOpensTheScreenWithListsAndBalance() throws Exception {
        loginAs("ali", "ali123");
        Main2Activity home = home();
        home.findViewById(R.id.icontransfer).performClick();
        // The tile starts MsendActivity, and building it from that intent checks what the home
        // passes.
        Intent intent = shadowOf(home).getNextStartedActivity();
        MsendActivity m = loaded(Robolectric.buildActivity(MsendActivity.class, intent).setup().get());
        Spinner currencies = m.findViewById(R.id.currency);
        Spinner companies = m.findViewById(R.id.transfid);
        // Four currency entries: the prompt at 0, then three currencies.
        assertEquals(4, currencies.getAdapter().getCount());
        assertEquals("اختر العملة", currencies.getAdapter().getItem(0));
        assertEquals("ريال يمني", currencies.getAdapter().getItem(1));
        assertEquals("ريال سعودي", currencies.getAdapter().getItem(3));
        assertEquals("اختر شركة الحوالات", companies.getAdapter().getItem(0));
        assertEquals("حوالة عادية", companies.getAdapter().getItem(2));
        // The shown balance must equal the success field of a direct getBalance call made with
        // this client's token.
        assertEquals(post("android/getBalance", "client_id=1&token=" + AppUtils.getPref(app, "token")),
                "{\"success\":\"" + text(m, R.id.txtbalance) + "\",\"error\":\"\"}");
    }

    @Test
    public void feeReplyOpensTheConfirmDialogWhoseOkSends() throws Exception {
        loginAs("ali", "ali123");
        // Sends 1000 in the first currency through company 1.
        MsendActivity m = filled("1000", 1, "خالد");
        m.findViewById(R.id.btnsendmoney).performClick();
        // The fee reply opens a confirm dialog that quotes a fee of 15 on 1000.
        waitFor(() -> dialogWith("العمولة: 15 ريال") != null);
        Dialog confirm = dialogWith("العمولة: 15 ريال");
        assertTrue(noteOf(confirm).startsWith("سيتم تحويل مبلغ: 1000  ريال يمني\nللمستلم: خالد\n"));
        // On the confirm dialog, btncopy is the button that sends.
        confirm.findViewById(R.id.btncopy).performClick();
        waitFor(() -> dialogWith(SENT) != null);
    }

    @Test
    public void formChecksStopTheConfirmStep() throws Exception {
        loginAs("ali", "ali123");
        // An empty amount is turned away with a toast before any confirm dialog appears.
        MsendActivity m = filled("", 1, "خالد");
        m.findViewById(R.id.btnsendmoney).performClick();
        waitFor(() -> "المبلغ غير صحيح".equals(ShadowToast.getTextOfLatestToast()));
        // Calling showConfirmDialog directly reaches the form checks, which report through an
        // alert.
        m.showConfirmDialog("");
        assertEquals("يجب كتابة المبلغ", latestMessage());
        int[] fields = {R.id.sendername, R.id.rcvrname, R.id.rcvrmobile};
        String[] messages = {"يجب كتابة اسم المرسل", "يجب كتابة اسم المستلم", "يجب كتابة موبايل المستلم"};
        // fields and messages run in step. Each round refills a fresh form and empties just one
        // field.
        for (int i = 0; i < fields.length; i++) {
            m = filled("100", 1, "خالد");
            ((EditText) m.findViewById(fields[i])).setText("");
            m.showConfirmDialog("");
            assertEquals(messages[i], latestMessage());
        }
        // Currency 0 and company 0 are the prompt entries, so each counts as nothing chosen.
        m = filled("100", 1, "خالد");
        ((Spinner) m.findViewById(R.id.currency)).setSelection(0);
        m.showConfirmDialog("");
        assertEquals("من فضلك اختر العملة!", latestMessage());
        m = filled("100", 0, "خالد");
        m.showConfirmDialog("");
        assertEquals("من فضلك اختر شركة الحوالات!", latestMessage());
    }

    @Test
    public void sentWithTransferNumberShowsTheReceiptToCopyAndShareAndUpdatesTheBalance() throws Exception {
        loginAs("ali", "ali123");
        MsendActivity m = filled("100", 1, "سالم");
        // The balance before sending, held as a decimal for the subtraction below.
        BigDecimal before = new BigDecimal(text(m, R.id.txtbalance));
        m.send(null);
        waitFor(() -> dialogWith(SENT) != null);
        Dialog receipt = dialogWith(SENT);
        String expected = "يمني موني, " + SENT + "\n";
        assertEquals(expected, noteOf(receipt));
        // Sending 100 lowers the balance by 101.5. stripTrailingZeros and toPlainString match the
        // shown form: for example 1001.5 leaves 900.0, which is shown as 900.
        String balance = before.subtract(new BigDecimal("101.5")).stripTrailingZeros().toPlainString();
        assertEquals(balance, text(m, R.id.txtbalance));
        assertEquals(balance, AppUtils.getPref(m, "balance"));
        // A successful send empties the amount field.
        assertEquals("", text(m, R.id.amount));

        // Copy puts the receipt note on the clipboard, and send shares the same text through
        // ACTION_SEND.
        receipt.findViewById(R.id.btncopy).performClick();
        ClipboardManager clipboard = m.getSystemService(ClipboardManager.class);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        receipt.findViewById(R.id.btnsend).performClick();
        Intent share = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(expected, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sentWithoutTransferNumberOpensTheOperationsScreen() throws Exception {
        loginAs("ali", "ali123");
        // With company 2 the screen toasts, finishes and opens OpsActivity with isserver set to 1
        // instead of showing a receipt.
        MsendActivity m = filled("100", 2, "ماجد");
        m.send(null);
        waitFor(m::isFinishing);
        assertEquals(SENT, ShadowToast.getTextOfLatestToast());
        Intent ops = shadowOf(m).getNextStartedActivity();
        assertEquals(OpsActivity.class.getName(), ops.getComponent().getClassName());
        assertEquals("1", ops.getStringExtra("isserver"));
    }

    @Test
    public void aRepeatGetsTheRetryPopupWhichSendsAgain() throws Exception {
        loginAs("ali", "ali123");
        // The same amount, company and receiver go out twice; the first send finishes its screen.
        MsendActivity m = filled("200", 2, "نبيل");
        m.send(null);
        waitFor(m::isFinishing);
        MsendActivity again = filled("200", 2, "نبيل");
        again.send(null);
        // The second send gets the repeat popup. Its btncopy is relabelled for resending, and
        // clicking it sends again, which brings a second repeat popup.
        waitFor(() -> repeats() == 1);
        Dialog retry = dialogWith("لديك نفس الحوالة");
        Button resend = retry.findViewById(R.id.btncopy);
        assertEquals("إعادة اإرسال", resend.getText().toString());
        resend.performClick();
        waitFor(() -> repeats() == 2);
    }

    @Test
    public void otherErrorsGetTheMessageDialog() throws Exception {
        loginAs("sara", "sara123");
        // 5000 is more than this account holds. The error comes in a plain alert titled with the
        // screen's name, and the amount stays in the form.
        MsendActivity m = filled("5000", 1, "هدى");
        m.send(null);
        waitFor(() -> dialogWith("الرصيد غير كاف") != null);
        AlertDialog message = (AlertDialog) dialogWith("الرصيد غير كاف");
        assertEquals("ارسال حوالة", shadowOf(message).getTitle());
        assertEquals("الرصيد غير كاف", shadowOf(message).getMessage());
        assertEquals("5000", text(m, R.id.amount));
    }

    @Test
    public void printOpensTheHashedReceiptPageWhichTheServerChecks() throws Exception {
        loginAs("ali", "ali123");
        MsendActivity m = filled("300", 1, "وليد");
        m.send(null);
        waitFor(() -> dialogWith(SENT) != null);
        // Print starts WebActivity1 with the receipt URL in the url extra, and the web view must
        // load exactly that URL.
        dialogWith(SENT).findViewById(R.id.btnprint).performClick();
        Intent print = shadowOf(m).getNextStartedActivity();
        String url = print.getStringExtra("url");
        WebActivity1 web = Robolectric.buildActivity(WebActivity1.class, print).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // Fetched directly, the page answers 200 and names the receiver.
        String page = fetch(url, "");
        assertTrue(page, page.startsWith("200 ") && page.contains("وليد"));
        // The regex keeps only the key parameter's value. Prefixing it with x must make the server
        // refuse with 403.
        String key = url.replaceAll(".*key=([^&]*).*", "$1");
        assertTrue(fetch(url.replace("key=" + key, "key=x" + key), "").startsWith("403 "));
    }

    /** The screen with its lists and balance in, the form filled; company 0 leaves the prompt. */
    private MsendActivity filled(String amount, int company, String receiver) throws Exception {
        MsendActivity m = loaded(Robolectric.buildActivity(MsendActivity.class).setup().get());
        ((EditText) m.findViewById(R.id.amount)).setText(amount);
        ((EditText) m.findViewById(R.id.sendername)).setText("أحمد");
        ((EditText) m.findViewById(R.id.sendermobile)).setText("771000000");
        ((EditText) m.findViewById(R.id.rcvrname)).setText(receiver);
        ((EditText) m.findViewById(R.id.rcvrmobile)).setText("772000000");
        ((Spinner) m.findViewById(R.id.currency)).setSelection(1);
        ((Spinner) m.findViewById(R.id.transfid)).setSelection(company);
        return m;
    }

    private static MsendActivity loaded(MsendActivity m) throws InterruptedException {
        // The screen counts as ready once both spinners have adapters and the balance text is only
        // digits and dots.
        Spinner currencies = m.findViewById(R.id.currency);
        Spinner companies = m.findViewById(R.id.transfid);
        waitFor(() -> currencies.getAdapter() != null && companies.getAdapter() != null
                && text(m, R.id.txtbalance).matches("[\\d.]+"));
        return m;
    }

    private static String noteOf(Dialog d) {
        return ((TextView) d.findViewById(R.id.txtnotepopup)).getText().toString();
    }

    private static String latestMessage() {
        // Returns the message of the most recent AlertDialog, which is where the form checks
        // report.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int repeats() {
        // Counts the shown dialogs whose note contains the repeat phrase; dialogs without a
        // txtnotepopup view are skipped.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView note = d.findViewById(R.id.txtnotepopup);
            n += note != null && note.getText().toString().contains("لديك نفس الحوالة") ? 1 : 0;
        }
        return n;
    }
}
