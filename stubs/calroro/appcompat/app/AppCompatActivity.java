// Stand-in for the vendor UI library's AppCompatActivity (served nowhere): the user guide uses only
// the framework Activity API, so it hands on to android.app.Activity.
package calroro.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
