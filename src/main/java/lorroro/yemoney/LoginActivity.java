/*
 * Checks that both fields are filled, posts them to the server's login path, and waits for
 * ServerRequestTask to call onServerResponse with token "login". A reply whose success is
 * non-empty and whose error is empty stores the client's fields in preferences, opens the home and
 * closes this screen. Any other reply, or one that can't be parsed, ends in a dialog instead.
 */
package lorroro.yemoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import lorroro.yemoney.utils.AppUtils;
import lorroro.yemoney.utils.ResponseCallback;
import lorroro.yemoney.utils.ServerRequestTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Logs the client in: the client info and token are kept in the "name_shared" preferences and
 * the home opens with the user and password as extras "un" and "up".
 */
public class LoginActivity extends AppCompatActivity implements ResponseCallback {
    private EditText userField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
    }

    /**
     * If either field is empty, a dialog shows and no request is sent. A field holding only spaces
     * is not empty, so it goes through.
     */
    public void login(View v) {
        String user = userField.getText().toString();
        String password = passwordField.getText().toString();
        if (user.equals("")) {
            AppUtils.showMessage(this, "", "يجب كتابة اسم المستخدم");
            return;
        }
        if (password.equals("")) {
            AppUtils.showMessage(this, "", "يجب كتابة كلمة المرور");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", password);
        // The task adds client_id and token from preferences. Before a first login both read as
        // empty text.
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "login");
        task.callback = this;
        task.execute(AppUtils.buildRequest("android/login", "POST"));
    }

    @Override
    public void onServerResponse(String reply, String token, String... args) {
        String error;
        try {
            JSONObject jo = new JSONObject(reply);
            error = jo.getString("error");
            // Login counts as done only when success is non-empty and error is empty; any other
            // pair falls through to show error. An empty or cached-miss reply, or a missing key,
            // throws, and the catch swaps in the generic read error.
            if (!jo.getString("success").equals("") && error.equals("")) {
                // balance is kept here as well, though getClientInfo does not read it back. A key
                // missing partway throws and leaves the keys before it already saved.
                for (String key : new String[]{"client_id", "client_name", "token", "path_img", "balance"}) {
                    AppUtils.setPref(this, key, jo.getString(key));
                }
                Intent i = new Intent(this, Main2Activity.class);
                // The extras are read from the fields when the reply comes in, not when the
                // request was sent.
                i.putExtra("un", userField.getText().toString());
                i.putExtra("up", passwordField.getText().toString());
                startActivity(i);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = "خطأ اثناء قراءة البيانات";
        }
        AppUtils.showMessage(this, "تسجيل الدخول", error);
    }
}
