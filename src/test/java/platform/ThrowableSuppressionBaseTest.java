/*
 * Checks under Robolectric at SDK 35 that addSuppressed, called on an empty anonymous
 * ThrowableSuppressionBase, adds the second throwable as the only suppressed one of the first.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ThrowableSuppressionBaseTest {
  @Test
  public void addsSuppressed() {
    Throwable cause = new Throwable(), e = new Exception();
    new ThrowableSuppressionBase() {}.addSuppressed(cause, e);
    assertArrayEquals(new Throwable[] {e}, cause.getSuppressed());
  }
}
