/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity (androidx.appcompat is not served): zxing-lite's
 * CaptureActivity extends it. Nothing beyond the FragmentActivity it stands on is used.
 */
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity
{
}
