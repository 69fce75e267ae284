/*
 * Holds named int constants, one per layout name, as public static final literals that javac
 * inlines into every caller, so a change here needs callers rebuilt. Values rise strictly with
 * gaps and all lie between 2131492864 and 2131492931, above every DrawableIds value and below
 * every StringIds value.
 */
package app.ui.res;

public final class LayoutIds {
    /**
     * From here through abc_tooltip the values run unbroken, 2131492864 to 2131492891, which is 28
     * consecutive entries.
     */
    public static final int abc_action_bar_title_item          = 2131492864;
    public static final int abc_action_bar_up_container        = 2131492865;
    public static final int abc_action_menu_item_layout        = 2131492866;
    public static final int abc_action_menu_layout             = 2131492867;
    public static final int abc_action_mode_bar                = 2131492868;
    public static final int abc_action_mode_close_item_material= 2131492869;
    public static final int abc_activity_chooser_view          = 2131492870;
    public static final int abc_activity_chooser_view_list_item= 2131492871;
    public static final int abc_alert_dialog_button_bar_material = 2131492872;
    public static final int abc_alert_dialog_material          = 2131492873;
    public static final int abc_alert_dialog_title_material    = 2131492874;
    public static final int abc_cascading_menu_item_layout     = 2131492875;
    public static final int abc_dialog_title_material          = 2131492876;
    public static final int abc_expanded_menu_layout           = 2131492877;
    public static final int abc_list_menu_item_checkbox        = 2131492878;
    public static final int abc_list_menu_item_icon            = 2131492879;
    public static final int abc_list_menu_item_layout          = 2131492880;
    public static final int abc_list_menu_item_radio           = 2131492881;
    public static final int abc_popup_menu_header_item_layout  = 2131492882;
    public static final int abc_popup_menu_item_layout         = 2131492883;
    public static final int abc_screen_content_include         = 2131492884;
    public static final int abc_screen_simple                  = 2131492885;
    public static final int abc_screen_simple_overlay_action_mode = 2131492886;
    public static final int abc_screen_toolbar                 = 2131492887;
    public static final int abc_search_dropdown_item_icons_2line = 2131492888;
    public static final int abc_search_view                    = 2131492889;
    public static final int abc_select_dialog_material         = 2131492890;
    public static final int abc_tooltip                        = 2131492891;
    /**
     * Skips seven values, 2131492892 to 2131492898, so custom_dialog stands alone at 2131492899.
     */
    public static final int custom_dialog                      = 2131492899;
    /**
     * A gap of 21 values (2131492900 to 2131492920) comes before this; the six notification
     * entries then run unbroken to 2131492926.
     */
    public static final int notification_action                = 2131492921;
    public static final int notification_action_tombstone      = 2131492922;
    public static final int notification_template_custom_big   = 2131492923;
    public static final int notification_template_icon_group   = 2131492924;
    public static final int notification_template_part_chronometer = 2131492925;
    public static final int notification_template_part_time    = 2131492926;
    /**
     * Skips 2131492927; the last four values run from 2131492928 to 2131492931, the largest in
     * this class.
     */
    public static final int select_dialog_item_material        = 2131492928;
    public static final int select_dialog_multichoice_material = 2131492929;
    public static final int select_dialog_singlechoice_material= 2131492930;
    public static final int support_simple_spinner_dropdown_item = 2131492931;
}
