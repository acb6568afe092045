/*
 * Constants for view IDs that ConsentDialog passes to findViewById, some as fixed integer literals
 * and some taken from the generated R class. onCreateView wires click handlers onto the four
 * option buttons and fills the providers container. showPurchaseOption then swaps the in-app pair
 * of views for the store-purchase pair. Any view-handling ID here that has no view in the inflated
 * layout makes findViewById return null, and the dialog code calls methods on the result without
 * checking it.
 */
package app.gdpr;

public final class ViewIds
{
    public static final int action_bar = 2131296295;
    public static final int action_bar_activity_content = 2131296296;
    public static final int action_bar_container = 2131296297;
    public static final int action_bar_root = 2131296298;
    public static final int action_bar_spinner = 2131296299;
    public static final int action_bar_subtitle = 2131296300;
    public static final int action_bar_title = 2131296301;
    public static final int action_context_bar = 2131296304;
    public static final int action_container = 2131296303;
    public static final int action_divider = 2131296306;
    public static final int action_image = 2131296307;
    public static final int action_menu_divider = 2131296308;
    public static final int action_menu_presenter = 2131296309;
    public static final int action_mode_bar = 2131296310;
    public static final int action_mode_bar_stub = 2131296311;
    public static final int action_mode_close_button = 2131296312;
    public static final int action_text = 2131296319;
    public static final int actions = 2131296320;
    public static final int activity_chooser_view_content = 2131296321;
    public static final int add = 2131296324;
    public static final int alertTitle = 2131296327;
    public static final int async = 2131296331;
    public static final int blocking = 2131296334;
    public static final int bottom = 2131296335;

    /**
     * In the dialog, button_pa stores npa 0 and button_npa stores npa 1 under the ADS preferences,
     * and each then dismisses. button_purchase gets its click handler only when showPurchaseOption
     * runs with a non-empty app package; with a null or empty package it stays as the layout
     * defines it.
     */
    public static final int button_npa = 2131296347;
    public static final int button_pa = 2131296348;
    public static final int button_purchase = 2131296349;
    /**
     * button_iap forwards a tap to PurchaseListener.onIapRequested when a listener is set, and
     * otherwise only logs. button_list_providers shows or hides providerScroll.
     */
    public static final int button_iap = R.id.button_iap;
    public static final int button_list_providers = R.id.button_list_providers;
    
    /**
     * Like the literals above, these are fixed numbers, so they stay correct only while they match
     * the IDs in the packaged resources.
     */
    public static final int buttonPanel = 2131296344;
    public static final int checkbox = 2131296358;
    public static final int chronometer = 2131296360;
    public static final int contentPanel = 2131296368;
    public static final int custom = 2131296370;
    public static final int customPanel = 2131296371;
    public static final int decor_content_parent = 2131296373;
    public static final int default_activity_button = 2131296374;
    /**
     * showPurchaseOption sets both descriptions together with their buttons: the description_iap
     * pair goes GONE and the description_purchase pair goes VISIBLE.
     */
    public static final int description_iap = R.id.description_iap;
    public static final int description_purchase = R.id.description_purchase;
    public static final int edit_query = 2131296385;
    public static final int end = 2131296386;
    public static final int expand_activities_button = 2131296390;
    public static final int expanded_menu = 2131296391;
    public static final int forever = 2131296397;
    public static final int home = 2131296400;
    public static final int icon = 2131296402;
    public static final int icon_group = 2131296403;
    public static final int image = 2131296406;
    public static final int info = 2131296418;
    public static final int italic = 2131296421;
    public static final int left = 2131296428;
    public static final int line1 = 2131296430;
    public static final int line3 = 2131296431;
    public static final int listMode = 2131296432;
    public static final int list_item = 2131296433;
    public static final int message = 2131296437;
    public static final int multiply = 2131296442;
    public static final int none = 2131296446;
    public static final int normal = 2131296447;

    public static final int notification_background = 2131296448;
    public static final int notification_main_column = 2131296449;
    public static final int notification_main_column_container = 2131296450;
    public static final int parentPanel = 2131296458;
    public static final int progress_circular = 2131296462;
    public static final int progress_horizontal = 2131296463;
    public static final int radio = 2131296466;
    public static final int right = 2131296472;
    public static final int right_icon = 2131296473;
    public static final int right_side = 2131296474;
    public static final int screen = 2131296478;
    public static final int scrollIndicatorDown = 2131296480;
    public static final int scrollIndicatorUp = 2131296481;
    public static final int scrollView = 2131296482;
    public static final int search_badge = 2131296484;
    public static final int search_bar = 2131296485;
    public static final int search_button = 2131296486;
    public static final int search_close_btn = 2131296487;
    public static final int search_edit_frame = 2131296488;
    public static final int search_go_btn = 2131296489;
    public static final int search_mag_icon = 2131296490;
    public static final int search_plate = 2131296491;
    public static final int search_src_text = 2131296492;
    public static final int search_voice_btn = 2131296493;
    public static final int select_dialog_listview = 2131296494;
    public static final int shortcut = 2131296496;
    public static final int spacer = 2131296508;
    public static final int split_action_bar = 2131296509;
    public static final int src_atop = 2131296510;
    public static final int src_in = 2131296511;
    public static final int src_over = 2131296512;
    public static final int start = 2131296514;
    public static final int submenuarrow = 2131296516;
    public static final int submit_area = 2131296517;
    public static final int tabMode = 2131296518;
    public static final int tag_transition_group = 2131296524;
    public static final int text = 2131296527;
    public static final int text2 = 2131296528;
    public static final int textSpacerNoButtons = 2131296529;
    public static final int textSpacerNoTitle = 2131296530;
    public static final int textView = 2131296532;
    public static final int textView2 = 2131296533;
    public static final int textView3 = 2131296534;
    public static final int time = 2131296573;
    /**
     * This view ID and StringIds.title are separate constants in different resource types; the
     * dialog title comes from StringIds.title.
     */
    public static final int title = 2131296574;
    public static final int titleDividerNoCustom = 2131296575;
    public static final int title_template = 2131296577;
    public static final int top = 2131296579;
    public static final int topPanel = 2131296580;
    public static final int uniform = 2131296588;
    public static final int up = 2131296590;
    public static final int wrap_content = 2131296609;

    /**
     * Each tap flips providerScroll between GONE and VISIBLE, found through getView(), so it only
     * works once the dialog view exists. providers is the LinearLayout that loadProviders fills
     * with one inflated entry for each name/URL line pair read from providers.txt; a trailing name
     * with no URL line adds nothing.
     */
    public static final int providerScroll = R.id.providerScroll;
    public static final int providers = R.id.providers;
    /**
     * These are looked up inside each inflated provider entry rather than the dialog root, so
     * every entry holds its own views with the same two IDs. The URL is trimmed before it is
     * shown, but the name is not.
     */
    public static final int titleProvider = R.id.titleProvider;
    public static final int urlProvider = R.id.urlProvider;
}
