/*
 * Lets an activity launch other activities for a result and keep result handlers registered under
 * string ids.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

public interface ActivityHost {
    public void startActivityForResult(Intent intent, int requestCode);
    public void register(String id, ResultHandler handler);
    public ResultHandler lookup(String id, Class clazz);
    public Activity getActivity();
}
