/*
 * Runs a money-transfer form screen: on creation it asks the server for currencies, transfer
 * companies and the user balance, and each reply comes back through onServerResponse, which routes
 * it by its action string. The currency and company replies fill two spinners and the lists behind
 * them, which send and showConfirmDialog later index into. Sending is a chain: a percentage
 * request ("getprcntsm") leads to a confirmation dialog, whose accept button calls send, whose
 * "addeditop" reply shows either a receipt popup or an error popup that can resend. serverFlag is
 * shared by every request method and is reset to "0" as soon as one request has read it.
 */
package lorroro.yemoney;

import lorroro.yemoney.utils.AppUtils;
import lorroro.yemoney.utils.DbHelper;
import lorroro.yemoney.utils.ResponseCallback;
import lorroro.yemoney.utils.ServerRequestTask;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsendActivity extends AppCompatActivity implements ResponseCallback {
    private EditText amountField;
    private EditText receiverMobileField;
    private EditText receiverNameField;
    private EditText senderNameField;
    private EditText senderMobileField;
    private Spinner currencySpinner;
    private Spinner transferSpinner;
    private TextView balanceView;
    private DbHelper localDatabase;
    // sent as "isserver" with the next request, then reset to "0"
    private String serverFlag="0";
    /**
     * Parallel to the currency spinner but offset by one, because spinner position 0 holds a
     * placeholder label; position p maps to currencies.get(p - 1).
     */
    private ArrayList<HashMap<String, String>> currencies;
    /**
     * Same one-off layout as currencies, for the transfer-company spinner.
     */
    private ArrayList<HashMap<String, String>> transfers;
    /**
     * Extra arguments from the most recent server reply; setCurrencies and setTransferCompanies
     * read its first element to decide whether to store rows locally.
     */
    private String[] extraArgs;

    /**
     * Holds the same map object that send fills and submits, so it also contains the operation_id
     * put into it afterwards.
     */
    public static  HashMap<String,String> lastSendParams;
    /**
     * Uses findViewById, so it must run after setContentView, as onCreate does.
     */
    public void initViews(){
        localDatabase  = new DbHelper(this);

        balanceView =findViewById(R.id.txtbalance);
        amountField =findViewById(R.id.amount);
        receiverNameField =findViewById(R.id.rcvrname);
        receiverMobileField =findViewById(R.id.rcvrmobile);
        senderNameField =findViewById(R.id.sendername);
        senderMobileField =findViewById(R.id.sendermobile);

        currencySpinner =findViewById(R.id.currency);
        transferSpinner =findViewById(R.id.transfid);
        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    String amount =amountField.getText().toString();
                    if(!amount.equals("")){
                    }
                }
            }
        });
    }
    /**
     * Shown for failed sends whose error matches a known phrase; the form has not been cleared on
     * that path, so the resend button submits the same field values again.
     */
    public void showResultPopup(String response){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View viewp = this.getLayoutInflater().inflate(R.layout.custom_popup_note_two,null);
        TextView title =viewp.findViewById(R.id.txtnotepopup);
        title.setText(response);

        builder.setCancelable(true);
        builder.setView(viewp);
        builder.create();
        final AlertDialog dialog =builder.show();

        Button btnclose = viewp.findViewById(R.id.btnclose);
        btnclose.setText("إلغاء");
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btncopy =viewp.findViewById(R.id.btncopy);
        btncopy.setText("إعادة اإرسال");
        btncopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // send revalidates every field before posting, so a resend can still stop on a
                // validation message.
                send(null);
                dialog.dismiss();
            }
        });
        Button btnsend =viewp.findViewById(R.id.btnsend);
        // The shared popup layout has three buttons; only two are used here.
        btnsend.setVisibility(View.GONE);
    }
    /**
     * Receipt popup shown after a successful send that returned a transaction number;
     * transactionId is the server's inserted_id and is needed only by the print button.
     */
    public void showSendPopup(final String response, String transno, final String transactionId) {


        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View viewp = this.getLayoutInflater().inflate(R.layout.custom_pop_note_sendm,null);
        TextView title =viewp.findViewById(R.id.txtnotepopup);
        title.setText(response);
        builder.setCancelable(true);
        builder.setView(viewp);
        builder.create();
        final AlertDialog dialog =builder.show();
        Button  btnclose   = viewp.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


            }
        });
        Button  btncopy   = viewp.findViewById(R.id.btncopy);
        btncopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both the clip label and its text are the receipt message; any failure is
                    // swallowed, and the toast appears only when the copy succeeded.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = ClipData.newPlainText(response, response);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MsendActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {

                }
            }
        });
        Button  btnsend   = viewp.findViewById(R.id.btnsend);
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands the receipt text to any app that accepts plain-text shares.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, response);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });
        Button btnprint    = viewp.findViewById(R.id.btnprint);
        btnprint .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The print link never carries the raw token: a fresh 8-character salt is hashed
                // together with the token and transaction id, and the salt is passed as "key" so
                // the hash can be rebuilt on the server side.
                String client_id = AppUtils.getClientInfo(MsendActivity.this).get("client_id");
                String token = AppUtils.getClientInfo(MsendActivity.this).get("token");
                String salt =AppUtils.randomKey(8);
                String tk =AppUtils.hash(salt+token+transactionId);
                String url = AppUtils.baseUrl+"App/printsends?cid="+ client_id +"&token="+ tk
                        +"&key="+salt+"&id="+transactionId;
                Intent printIntent = new Intent();
                printIntent.setClass(MsendActivity.this, WebActivity1.class);
                printIntent.putExtra("url", url);
                startActivity(printIntent);
            }
        });
    }

    /**
     * Expects JSON with "success" and "error" strings. A reply counts as successful only when
     * "success" is non-empty and "error" is empty; otherwise, or when parsing throws, the error
     * text is reported after the action branches.
     */
    @Override
    public void onServerResponse(String response, String action, String ... other) {
        extraArgs = other;
        String message="";
        try {
            JSONObject jo = new JSONObject(response);
            String result = jo.getString("success");
            message= jo.getString("error");

            // For example {"success":"done","error":""} enters the branches, while
            // {"success":"done","error":"x"} skips them and shows "x".
            if(!result.equals("") && message.equals("")) {
                if(action.equals("addeditop")){
                    try {
                        clearForm();
                        String successMessage =  getResources().getString(R.string.app_name) +", " + result + "\n";
                        // Without a transaction number the user gets a toast and is sent to
                        // OpsActivity with isserver "1"; with one, the receipt popup is shown
                        // instead.
                        if(!jo.has("transno") || jo.get("transno") ==null) {
                            Toast.makeText(MsendActivity.this, "" + result, Toast.LENGTH_SHORT).show();
                            Intent opsIntent = new Intent();
                            opsIntent.putExtra("isserver","1");
                            opsIntent.setClass(this, OpsActivity.class);
                            // finish is called before startActivity so this screen is removed from
                            // the back stack once the ops screen opens.
                            finish();
                            startActivity(opsIntent);
                        }else {
                            // Read only on this branch; a missing "inserted_id" throws into the
                            // inner catch, which only prints the trace, so no message is shown.
                            String inserted_id =jo.getString("inserted_id");
                            showSendPopup(successMessage,jo.getString("transno"),inserted_id);
                        }

                        // The balance is refreshed on both branches, whenever the reply includes a
                        // non-empty userbalance.
                        if(jo.has("userbalance")) {
                            String userbalance = jo.getString("userbalance");
                            if(!userbalance.equals("")) {
                                AppUtils.updateBalance(this,userbalance, balanceView);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if(action.equals("getbalance")) {
                    balanceView.setText(result);
                    // The raw reply is cached only when the first extra argument is "0"; a null
                    // array skips caching.
                    if (extraArgs  != null &&  extraArgs[0].equals("0")) {
                        AppUtils.saveCache(this,action,response );
                    }
                    // Returns early because a balance reply needs none of the later branches or
                    // the error handling.
                    return;
                }
                //currencies
                if(action.equals("getcurrency")){
                    // Each object in "data" becomes a string map of all its keys; values are
                    // converted with toString, so numbers become text and a key that fails to read
                    // is left out of that row.
                    JSONArray data =jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> currencies = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < data.length(); k++) {
                        JSONObject myObj = data.getJSONObject(k);
                        HashMap<String, String> mp = new HashMap<>();
                        Iterator<String> itr = myObj.keys();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            try {
                                mp.put(key, myObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        currencies.add(mp);
                    }

                    // Replaces the previous list and rebuilds the spinner, which also resets the
                    // selection.
                    setCurrencies(currencies);
                }


                // transfer companies
                if(action.equals("gettransfers")){
                    JSONArray data =jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> companies = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < data.length(); k++) {
                        JSONObject myObj = data.getJSONObject(k);
                        HashMap<String, String> mp = new HashMap<>();
                        Iterator<String> itr = myObj.keys();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            try {
                                mp.put(key, myObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        companies.add(mp);
                    }

                    setTransferCompanies(companies);
                }

                // The server's fee or percentage text is handed to the confirmation dialog, which
                // validates the form before showing it.
                if(action.equals("getprcntsm")) {
                    showConfirmDialog(result);
                }
            }

        } catch (Exception e) {
            // Any JSON or runtime failure in the success branches also lands here and overrides
            // the server's own error text.
            message = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        // Reached for both server errors and parse failures; the successful paths leave message
        // empty and skip this.
        if (!message.equals("")) {
            if(action.equals("addeditop")){
                // Messages containing either of the two fixed phrases get the popup with a resend
                // button; other send errors get a plain message dialog.
                if(message.contains("لديك نفس العملية") ||  message.contains("لديك نفس الحوالة")) {
                    showResultPopup(message);
                }else {
                    AppUtils.showMessage(this, "ارسال حوالة", message);
                }
            }
            else
                Toast.makeText(MsendActivity.this, "" + message, Toast.LENGTH_SHORT).show();
        }
    }



    public void setCurrencies(ArrayList<HashMap<String, String>> currencies){

        // Rows are written locally only when the list is non-empty and the first extra argument is
        // "0", so an empty reply never overwrites stored rows.
        if(currencies.size() >0 && extraArgs  != null &&  extraArgs[0].equals("0")) {
            localDatabase.saveRows(localDatabase.currencyTable,currencies);
            localDatabase.close();
        }
        this.currencies=currencies;


        // One extra slot for the placeholder: two currencies give a three-entry array with the
        // names at positions 1 and 2.
        String[] labels = new String[currencies.size()+1];
        labels[0]="اختر العملة";
        int count =1;
        for (HashMap<String, String> cur :currencies) {
            // A row without "curr_name" leaves a null label in the array.
            String name = cur.get("curr_name");
            labels[count] = name;
            count++;
        }




        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.support_simple_spinner_dropdown_item,labels);

        currencySpinner.setAdapter(adapter);


    }
    /**
     * The balance reply is handled by the "getbalance" branch of onServerResponse.
     */
    public void loadBalance(){

        HashMap<String,String> params = new HashMap<>();
        params.put("isserver",serverFlag);
        // Reset right after reading, so only the first request after refreshMyData sets the flag
        // carries "1".
        serverFlag="0";

        String[] rp = AppUtils.buildRequest("android/getBalance", "POST");
        ServerRequestTask post = new ServerRequestTask(this, params,null,null, "getbalance");
        post.callback = this;
        post.execute(rp);
    }

    /**
     * Repeats the checks in send so the user sees errors before confirming; res is the server text
     * from the percentage request.
     */
    public void showConfirmDialog(String res){
        String amount = amountField.getText().toString();
        String sendername = senderNameField.getText().toString();
        String rcvrname = receiverNameField.getText().toString();
        String rcvrmobile = receiverMobileField.getText().toString();


        if(amount.equals("")){
            AppUtils.showMessage(this,"","يجب كتابة المبلغ");
            amountField.requestFocus();
            return;
        }
        if(sendername.equals("")){
            AppUtils.showMessage(this,"","يجب كتابة اسم المرسل");
            senderNameField.requestFocus();
            return;
        }

        if(rcvrname.equals("")){
            AppUtils.showMessage(this,"","يجب كتابة اسم المستلم");
            receiverNameField.requestFocus();
            return;
        }
        if(rcvrmobile.equals("")){
            AppUtils.showMessage(this,"","يجب كتابة موبايل المستلم");
            receiverMobileField.requestFocus();
            return;
        }

        String currency_id ="";
        int currencyIndex = currencySpinner.getSelectedItemPosition();
        // Position 0 is the placeholder, and an empty or unloaded list means nothing real can be
        // chosen, so both cases stop here.
        if(currencyIndex == 0 || currencies == null || currencies.size() ==0){
            AppUtils.showMessage(this,"","من فضلك اختر العملة!");
            currencySpinner.requestFocus();
            return;
        }else {
            // Subtracting one undoes the placeholder offset; for example position 2 reads
            // currencies.get(1).
            currency_id = currencies.get(currencyIndex -1).get("id");
        }

        String transfer_id="";
        int transferIndex = transferSpinner.getSelectedItemPosition();
        // Same rule as the currency check, applied to the company spinner.
        if(transferIndex == 0 ||  transfers == null|| transfers.size() ==0){
            AppUtils.showMessage(this,"","من فضلك اختر شركة الحوالات!");
            transferSpinner.requestFocus();
            return;
        }else {
            transfer_id = transfers.get(transferIndex -1).get("id");
        }


        // getSelectedItem returns the currency label shown in the spinner, not its id.
        String msg="سيتم تحويل مبلغ: " + amount + "  " + currencySpinner.getSelectedItem();
        msg+="\n";
        msg+="للمستلم: " + rcvrname;
        msg+="\n";
        msg+=res;
        msg+="\n";
        msg+="هل توافق؟";

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View viewp = this.getLayoutInflater().inflate(R.layout.custom_popup_note_two,null);
        TextView title =viewp.findViewById(R.id.txtnotepopup);
        title.setText(msg);

        builder.setCancelable(true);
        builder.setView(viewp);
        builder.create();
        final AlertDialog dialog =builder.show();

        Button btnclose = viewp.findViewById(R.id.btnclose);
        btnclose.setText("إلغاء");
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btncopy =viewp.findViewById(R.id.btncopy);
        btncopy.setText("موافق");
        // Accepting starts send, which posts the "addeditop" request; the dialog is dismissed
        // either way.
        btncopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(null);
                dialog.dismiss();
            }
        });
        Button btnsend =viewp.findViewById(R.id.btnsend);
        btnsend.setVisibility(View.GONE);

    }

    /**
     * Mirrors setCurrencies for transfer companies, storing rows under the same first-argument
     * rule and labelling each row by "transf_name".
     */
    public void setTransferCompanies(ArrayList<HashMap<String, String>> comps){

        if(comps.size() >0 && extraArgs  != null && extraArgs[0].equals("0")) {
            localDatabase.saveRows(localDatabase.transfersTable, comps);
            localDatabase.close();
        }
        this.transfers=comps;


        String[] labels = new String[comps.size()+1];
        labels[0]="اختر شركة الحوالات";
        int count =1;
        for (HashMap<String, String> comp :comps) {
            String name = comp.get("transf_name");
            labels[count] = name;
            count++;
        }

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this,
                R.layout.support_simple_spinner_dropdown_item,labels);
        transferSpinner.setAdapter(adapter2);
    }
    /**
     * The reply is parsed by the "getcurrency" branch of onServerResponse and ends in
     * setCurrencies.
     */
    public void loadCurrencies(){
        HashMap<String,String> params = new HashMap<>();
        params.put("isserver",serverFlag);
        serverFlag="0";

        String[] rp = AppUtils.buildRequest("android/getCurrency", "POST");
        ServerRequestTask post = new ServerRequestTask(this, params,null,null, "getcurrency");
        post.callback = this;
        post.execute(rp);
    }
    /**
     * The reply is parsed by the "gettransfers" branch and ends in setTransferCompanies.
     */
    public void loadTransfers(){
        HashMap<String,String> params = new HashMap<>();
        params.put("isserver",serverFlag);
        serverFlag="0";

        String[] rp = AppUtils.buildRequest("android/getTransfers", "POST");
        ServerRequestTask post = new ServerRequestTask(this, params,null,null, "gettransfers");
        post.callback = this;
        post.execute(rp);

    }
    /**
     * Called after a successful send; it leaves the sender mobile field as it is.
     */
    public void clearForm(){
        amountField.setText("");
        senderNameField.setText("");
        receiverMobileField.setText("");
        receiverNameField.setText("");
        // Selecting position 0 returns both spinners to their placeholder, which send and
        // showConfirmDialog treat as no choice.
        currencySpinner.setSelection(0);
        transferSpinner.setSelection(0);
    }

    /**
     * Sends only the typed amount, without checking it; the "getprcntsm" reply opens the
     * confirmation dialog, which does the form checks.
     */
    public void getPercentSendMoney(View v){

        HashMap<String, String> params = new HashMap<>();

        String amount = amountField.getText().toString();

        params.put("isserver",serverFlag);
        params.put("amount",amount);
        serverFlag="0";

        String[] rp = AppUtils.buildRequest("android/getPercentSendMoney", "POST");

        ServerRequestTask post = new ServerRequestTask(this, params,null,null, "getprcntsm");
        post.callback = this;
        post.execute(rp);

    }

    /**
     * The View argument is not used, which lets the dialogs call send(null).
     */
    public void send(View v){

        // Final so an inner class could capture it; here it is only read within this method.
        final String amount =amountField.getText().toString();
        String sendername =senderNameField.getText().toString();
        String rcvrname =receiverNameField.getText().toString();
        String rcvrmobile =receiverMobileField.getText().toString();


        if(amount.equals("")){
            AppUtils.showMessage(this,"","يجب كتابة المبلغ");
            amountField.requestFocus();
            return;
        }
        if(sendername.equals("")){
            AppUtils.showMessage(this,"","يجب كتابة اسم المرسل");
            senderNameField.requestFocus();
            return;
        }

        if(rcvrname.equals("")){
            AppUtils.showMessage(this,"","يجب كتابة اسم المستلم");
            receiverNameField.requestFocus();
            return;
        }
        if(rcvrmobile.equals("")){
            AppUtils.showMessage(this,"","يجب كتابة موبايل المستلم");
            receiverMobileField.requestFocus();
            return;
        }

        String currency_id ="";
        int currencyIndex = currencySpinner.getSelectedItemPosition();
        if(currencyIndex == 0 || currencies == null || currencies.size() ==0){
            AppUtils.showMessage(this,"","من فضلك اختر العملة!");
            currencySpinner.requestFocus();
            return;
        }else {
            // Turns the spinner position into the server id of the currency row, e.g. position 1
            // reads currencies.get(0).get("id").
            currency_id = currencies.get(currencyIndex -1).get("id");
        }

        String transfer_id="";
        int transferIndex = transferSpinner.getSelectedItemPosition();
        if(transferIndex == 0 ||  transfers == null|| transfers.size() ==0){
            AppUtils.showMessage(this,"","من فضلك اختر شركة الحوالات!");
            transferSpinner.requestFocus();
            return;
        }else {
            transfer_id = transfers.get(transferIndex -1).get("id");
        }


        HashMap<String,String> params = new HashMap<>();
        params.put("tel",rcvrmobile);
        params.put("sender",sendername);
        params.put("receiver",rcvrname);
        params.put("currency",currency_id);
        params.put("transfercms",transfer_id);
        // The amount is sent under "anothersum" as the raw typed text.
        params.put("anothersum",amount);
        params.put("sendermobile",senderMobileField.getText().toString());

        // Stored before operation_id is added, but since it is the same map, the later put is
        // visible through lastSendParams too.
        lastSendParams = params;
        // The operation id comes from a stored preference; an unset preference is sent as whatever
        // AppUtils.getPref returns for it.
        params.put("operation_id", AppUtils.getPref(this,"op_send_money"));

        String[] rp = AppUtils.buildRequest("android/addEditOp", "POST");

        ServerRequestTask post = new ServerRequestTask(this, params,null,null, "addeditop");
        post.callback = this;
        post.execute(rp);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msend);
        AppUtils.logScreen(this,"إرسال حوالة مباشر","sendmoney");
        initViews();

        // These three requests are sent one after another without waiting, so their replies can
        // reach onServerResponse in any order.
        loadCurrencies();
        loadTransfers();

        loadBalance();

    }
    /**
     * Each load method resets serverFlag to "0", so it is set to "1" again before the second
     * request; loadBalance is not called here.
     */
    public void refreshMyData(){
        serverFlag="1";
        loadCurrencies();
        serverFlag="1";
        loadTransfers();
    }

}
