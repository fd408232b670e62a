package lorroro.yemoney;

import static org.junit.Assert.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SmokeTest extends StandInTest {
    @Test
    public void homeLoads() throws Exception {
        loginAs("ali", "ali123");
        ActivityController<Main2Activity> c = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity a = c.get();
        waitFor(() -> ((android.widget.TextView) a.findViewById(R.id.balance)).getText().toString().contains("\n"));
        System.out.println("TITLE " + a.getTitle() + " BAL " + ((android.widget.TextView) a.findViewById(R.id.balance)).getText());
    }
}
