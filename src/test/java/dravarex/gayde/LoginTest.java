package dravarex.gayde;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dravarex.gayde.activities.NearbyActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInGoesToNearby() throws Exception {
        Flow.phone();
        String email = Flow.email();
        Flow.account("Login", email, 38.72, -9.14);
        assertEquals(NearbyActivity.class.getName(), Flow.signIn(email, "secret").getComponent().getClassName());
    }
}
