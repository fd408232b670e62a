package lorroro.yemoney;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that the home opens; it shows its label from the manifest. */
public class ProductsActivity extends AppCompatActivity {
}
