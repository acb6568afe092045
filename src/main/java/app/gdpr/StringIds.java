/*
 * Constants for string resource IDs that the consent dialog can pass to Android text APIs;
 * ConsentDialog.onCreateView sets the dialog title from title. Most entries are fixed integer
 * literals. The last three are taken from the generated R class.
 */
package app.gdpr;

public final class StringIds
{
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * The option labels and descriptions here are plain literals, so each must equal the ID in the
     * packaged resource table, or a lookup gets the wrong text or fails.
     */
    public static final int iap_description = 2131820638;
    public static final int iap_title = 2131820641;
    public static final int npa_description = 2131820670;
    public static final int npa_title = 2131820671;
    public static final int pa_description = 2131820687;
    public static final int pa_title = 2131820688;
    public static final int purchase_description = 2131820695;
    public static final int purchase_title = 2131820697;
    public static final int reset_description = 2131820700;
    public static final int search_menu_title = 2131820712;
    public static final int status_bar_notification_info_overflow = 2131820740;
    
    /**
     * These follow R.string when the app is built, so they stay correct if resource IDs shift,
     * unlike the literals above.
     */
    public static final int introduction = R.string.introduction;
    public static final int title = R.string.title;
    public static final int toggle_providers = R.string.toggle_providers;
}
