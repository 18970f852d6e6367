/*
 * Holds a flat table of named int constants with no logic of its own, so other code only reads
 * these names. Each field is public static final with a constant initializer, so Java inlines its
 * value into any class that uses it when that class is compiled, and a changed value needs those
 * classes rebuilt too.
 */
package com.belmeria.kaleider;

/**
 * The values rise strictly from top to bottom, so no two names share a value. A new entry with a
 * repeated value would make two names impossible to tell apart wherever they are compared.
 */
public final class ResourceIds {
    public static final int AudMin = 2131492864;
    public static final int AudPick = 2131492865;
    public static final int AudRandOff = 2131492866;
    public static final int AudRandOn = 2131492867;
    public static final int ButAbt = 2131492868;
    public static final int ButActs = 2131492869;
    public static final int ButAutoOff = 2131492870;
    public static final int ButAutoOn = 2131492871;
    public static final int ButCan = 2131492872;
    public static final int ButCentOff = 2131492873;
    public static final int ButCentOn = 2131492874;
    public static final int ButColOff = 2131492875;
    public static final int ButColOn = 2131492876;
    public static final int ButDone = 2131492877;
    public static final int ButEffect = 2131492878;
    public static final int ButGo = 2131492879;
    public static final int ButImage = 2131492880;
    public static final int ButInt = 2131492881;
    public static final int ButLoad = 2131492882;
    public static final int ButOkay = 2131492883;
    public static final int ButOpts = 2131492884;
    public static final int ButPausOff = 2131492885;
    public static final int ButPausOn = 2131492886;
    public static final int ButPriv = 2131492887;
    public static final int ButRevert = 2131492888;
    /**
     * The numbering skips four values here. ButRevert is 2131492888 and this field is 2131492893,
     * so 2131492889 through 2131492892 belong to no name in this class.
     */
    public static final int ButWandOff = 2131492893;
    public static final int ButWandOn = 2131492894;
    /**
     * The names switch to lower case with underscores from here on, but the numbering carries
     * straight on: ButWandOn is 2131492894, and this field is one more.
     */
    public static final int abc_action_bar_home_description = 2131492895;
    public static final int abc_action_bar_up_description = 2131492896;
    public static final int abc_action_menu_overflow_description = 2131492897;
    public static final int abc_action_mode_done = 2131492898;
    public static final int abc_activity_chooser_view_see_all = 2131492899;
    public static final int abc_activitychooserview_choose_application = 2131492900;
    public static final int abc_capital_off = 2131492901;
    public static final int abc_capital_on = 2131492902;
    public static final int abc_font_family_body_1_material = 2131492903;
    public static final int abc_font_family_body_2_material = 2131492904;
    public static final int abc_font_family_button_material = 2131492905;
    public static final int abc_font_family_caption_material = 2131492906;
    public static final int abc_font_family_display_1_material = 2131492907;
    public static final int abc_font_family_display_2_material = 2131492908;
    public static final int abc_font_family_display_3_material = 2131492909;
    public static final int abc_font_family_display_4_material = 2131492910;
    public static final int abc_font_family_headline_material = 2131492911;
    public static final int abc_font_family_menu_material = 2131492912;
    public static final int abc_font_family_subhead_material = 2131492913;
    public static final int abc_font_family_title_material = 2131492914;
    public static final int abc_menu_alt_shortcut_label = 2131492915;
    public static final int abc_menu_ctrl_shortcut_label = 2131492916;
    public static final int abc_menu_delete_shortcut_label = 2131492917;
    public static final int abc_menu_enter_shortcut_label = 2131492918;
    public static final int abc_menu_function_shortcut_label = 2131492919;
    public static final int abc_menu_meta_shortcut_label = 2131492920;
    public static final int abc_menu_shift_shortcut_label = 2131492921;
    public static final int abc_menu_space_shortcut_label = 2131492922;
    public static final int abc_menu_sym_shortcut_label = 2131492923;
    public static final int abc_prepend_shortcut_label = 2131492924;
    public static final int abc_search_hint = 2131492925;
    public static final int abc_searchview_description_clear = 2131492926;
    public static final int abc_searchview_description_query = 2131492927;
    public static final int abc_searchview_description_search = 2131492928;
    public static final int abc_searchview_description_submit = 2131492929;
    public static final int abc_searchview_description_voice = 2131492930;
    public static final int abc_shareactionprovider_share_with = 2131492931;
    public static final int abc_shareactionprovider_share_with_application = 2131492932;
    public static final int abc_toolbar_collapse_description = 2131492933;
    /**
     * One value, 2131492934, is skipped between abc_toolbar_collapse_description and this field,
     * so the step here is two instead of one.
     */
    public static final int search_menu_title = 2131492935;
    public static final int status_bar_notification_info_overflow = 2131492936;
}
