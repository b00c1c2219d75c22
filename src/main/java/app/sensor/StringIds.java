/*
 * Holds int identifiers for string entries as static final fields, most initialized inline and
 * three assigned in a static initializer. Values rise by one in declaration order from 2131689472,
 * except that after 2131689518 the next declared field holds 2131689534. One of the skipped
 * values, 2131689526, belongs to a field assigned in the block.
 */
package app.sensor;

public final class StringIds {
  /**
   * The abc_ entries run consecutively from 2131689472 to 2131689510.
   */
  public static final int abc_action_bar_home_description = 2131689472;

  public static final int abc_action_bar_up_description = 2131689473;

  public static final int abc_action_menu_overflow_description = 2131689474;

  public static final int abc_action_mode_done = 2131689475;

  public static final int abc_activity_chooser_view_see_all = 2131689476;

  public static final int abc_activitychooserview_choose_application = 2131689477;

  public static final int abc_capital_off = 2131689478;

  public static final int abc_capital_on = 2131689479;

  public static final int abc_font_family_body_1_material = 2131689480;

  public static final int abc_font_family_body_2_material = 2131689481;

  public static final int abc_font_family_button_material = 2131689482;

  public static final int abc_font_family_caption_material = 2131689483;

  public static final int abc_font_family_display_1_material = 2131689484;

  public static final int abc_font_family_display_2_material = 2131689485;

  public static final int abc_font_family_display_3_material = 2131689486;

  public static final int abc_font_family_display_4_material = 2131689487;

  public static final int abc_font_family_headline_material = 2131689488;

  public static final int abc_font_family_menu_material = 2131689489;

  public static final int abc_font_family_subhead_material = 2131689490;

  public static final int abc_font_family_title_material = 2131689491;

  public static final int abc_menu_alt_shortcut_label = 2131689492;

  public static final int abc_menu_ctrl_shortcut_label = 2131689493;

  public static final int abc_menu_delete_shortcut_label = 2131689494;

  public static final int abc_menu_enter_shortcut_label = 2131689495;

  public static final int abc_menu_function_shortcut_label = 2131689496;

  public static final int abc_menu_meta_shortcut_label = 2131689497;

  public static final int abc_menu_shift_shortcut_label = 2131689498;

  public static final int abc_menu_space_shortcut_label = 2131689499;

  public static final int abc_menu_sym_shortcut_label = 2131689500;

  public static final int abc_prepend_shortcut_label = 2131689501;

  public static final int abc_search_hint = 2131689502;

  public static final int abc_searchview_description_clear = 2131689503;

  public static final int abc_searchview_description_query = 2131689504;

  public static final int abc_searchview_description_search = 2131689505;

  public static final int abc_searchview_description_submit = 2131689506;

  public static final int abc_searchview_description_voice = 2131689507;

  public static final int abc_shareactionprovider_share_with = 2131689508;

  public static final int abc_shareactionprovider_share_with_application = 2131689509;

  public static final int abc_toolbar_collapse_description = 2131689510;

  /**
   * Blank final, so Java requires exactly one assignment before class initialization finishes. The
   * static block supplies 2131689511, which falls between abc_toolbar_collapse_description and
   * all_experiment.
   */
  public static final int all_choose_sensor;

  public static final int all_dB;

  public static final int all_experiment = 2131689513;

  public static final int all_h = 2131689514;

  public static final int all_m = 2131689515;

  public static final int all_s = 2131689516;

  public static final int all_sensor = 2131689517;

  public static final int all_sensor_mode = 2131689518;

  /**
   * Blank final, assigned 2131689526 in the static block. That value lies between all_sensor_mode
   * (2131689518) and samplePer30Min (2131689534).
   */
  public static final int firmware_update_no_power;

  public static final int samplePer30Min = 2131689534;

  public static final int samplePerHour = 2131689535;

  public static final int search_menu_title = 2131689536;

  public static final int status_bar_notification_info_overflow = 2131689537;

  // Assigned at class initialization, so these are not compile-time constants
  static {
    // These fields cannot appear as switch case labels or annotation values. Reading one from
    // another class forces this class to initialize first. Removing any of these assignments
    // leaves a blank final unassigned, which is a compile error.
    all_choose_sensor = 2131689511;
    all_dB = 2131689512;
    firmware_update_no_power = 2131689526;
  }
}
