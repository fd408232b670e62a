package lorroro.yemoney.wifi;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that the home opens; its title is the "op_name" extra that the home passes. */
public class KabinaWifi extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title comes only from the intent extra and replaces the manifest label.
        setTitle(getIntent().getStringExtra("op_name"));
    }
}
