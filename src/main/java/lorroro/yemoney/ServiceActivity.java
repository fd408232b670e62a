package lorroro.yemoney;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that the home opens; its title is the "name" extra that the home passes. */
public class ServiceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title comes only from this extra. Without it, no name is set.
        setTitle(getIntent().getStringExtra("name"));
    }
}
