package sylelor.utils;

public final class ThrowableHelper
{
    public static void addSuppressed(final Throwable to, final Throwable what)
    {
        try
        {
            // Reflection keeps this callable where addSuppressed is absent; failures are silently
            // ignored.
            Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(to, what);
        }
        catch (final Exception ignored)
        {
            // Not all devices have this method (has been added in API 19).
        }
    }
}
