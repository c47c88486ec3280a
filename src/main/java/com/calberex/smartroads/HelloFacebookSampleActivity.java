/*
 * Empty FragmentActivity with no behaviour beyond its base class.
 */
package com.calberex.smartroads;

import android.support.v4.app.FragmentActivity;

public class HelloFacebookSampleActivity extends FragmentActivity{

}
