package app.gdpr;

/**
 * Style IDs for the dialog, taken from R.style so they follow the build.
 */
public final class StyleIds
{
    public static final int Theme_AppCompat_Light_Dialog = R.style.Theme_AppCompat_Light_Dialog;
}
