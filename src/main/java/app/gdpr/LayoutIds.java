package app.gdpr;

/**
 * Layout IDs for the dialog, taken from R.layout so they follow the build.
 */
public final class LayoutIds
{
    public static final int consent_dialog = R.layout.consent_dialog;
    public static final int provider_entry = R.layout.provider_entry;
}
