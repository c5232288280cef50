/*
 * Overrides Kotlin's addSuppressed hook to call Throwable.addSuppressed directly when the Android
 * SDK level is at least 19, and defers to the base implementation on older levels. The level is
 * read once, by reflection, in a nested holder.
 */
package platform;

import java.lang.reflect.Field;

public abstract class ThrowableSuppressionBase extends kotlin.internal.PlatformImplementations {
  
  private final boolean isSdkAtLeast(int level) {
    Integer sdkInt = SdkVersionHolder.sdkInt;
    // A null level, as when running off Android, counts as new enough for any check.
    return sdkInt == null || sdkInt.intValue() >= level;
  }
  
  @Override 
  public void addSuppressed(Throwable cause, Throwable exception) {
    if (isSdkAtLeast(19)) {
      cause.addSuppressed(exception);
    } else {
      super.addSuppressed(cause, exception);
    }
  }
  
  public static final class SdkVersionHolder {

    public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();
    /**
     * Computed once, when the holder class initializes.
     */
    public static final Integer sdkInt = readSdkInt();
    
    // Build.VERSION is looked up by reflection; any failure or non-positive value yields null.
    private static final Integer readSdkInt() {
      Integer version;
      try {
        Field field = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
        Object value = field.get(null);
        version = (Integer) (value instanceof Integer ? value : null);
      } catch (Throwable th) {
        version = null;
      }
      if (version == null || version.intValue() <= 0) {
        version = null;
      }
      return version;
    }
  }
}
