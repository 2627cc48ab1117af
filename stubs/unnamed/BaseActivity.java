// Stand-in for the cross-platform UI engine's host activity: a plain Activity here.
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
}
