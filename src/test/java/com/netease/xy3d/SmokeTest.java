package com.netease.xy3d;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void loads() {
    System.loadLibrary("Game");
    assertEquals("xy3d", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    assertEquals(35, android.os.Build.VERSION.SDK_INT);
  }
}
