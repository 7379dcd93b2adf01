package com.github.torvotia.asne.facebook;

public final class R
{
  public static final class attr
  {
    public static final int confirm_logout = 2130772399;
    public static final int done_button_background = 2130772409;
    public static final int done_button_text = 2130772407;
    public static final int extra_fields = 2130772404;
    public static final int fetch_user_info = 2130772400;
    public static final int is_cropped = 2130772415;
    public static final int login_text = 2130772401;
    public static final int logout_text = 2130772402;
    public static final int multi_select = 2130772398;
    public static final int preset_size = 2130772414;
    public static final int radius_in_meters = 2130772410;
    public static final int results_limit = 2130772411;
    public static final int search_text = 2130772412;
    public static final int show_pictures = 2130772403;
    public static final int show_search_box = 2130772413;
    public static final int show_title_bar = 2130772405;
    public static final int title_bar_background = 2130772408;
    public static final int title_text = 2130772406;
  }

  public static final class color
  {
    public static final int com_facebook_blue = 2131558440;
    public static final int com_facebook_loginview_text_color = 2131558441;
    public static final int com_facebook_picker_search_bar_background = 2131558442;
    public static final int com_facebook_picker_search_bar_text = 2131558443;
    public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131558444;
    public static final int com_facebook_usersettingsfragment_connected_text_color = 2131558445;
    public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131558446;
  }

  public static final class dimen
  {
    public static final int com_facebook_loginview_compound_drawable_padding = 2131296369;
    public static final int com_facebook_loginview_padding_bottom = 2131296370;
    public static final int com_facebook_loginview_padding_left = 2131296371;
    public static final int com_facebook_loginview_padding_right = 2131296372;
    public static final int com_facebook_loginview_padding_top = 2131296373;
    public static final int com_facebook_loginview_text_size = 2131296374;
    public static final int com_facebook_picker_divider_width = 2131296257;
    public static final int com_facebook_picker_place_image_size = 2131296375;
    public static final int com_facebook_profilepictureview_preset_size_large = 2131296376;
    public static final int com_facebook_profilepictureview_preset_size_normal = 2131296377;
    public static final int com_facebook_profilepictureview_preset_size_small = 2131296378;
    public static final int com_facebook_tooltip_horizontal_padding = 2131296379;
    public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131296380;
    public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131296381;
  }

  public static final class drawable
  {
    public static final int com_facebook_button_blue = 2130837661;
    public static final int com_facebook_button_blue_focused = 2130837662;
    public static final int com_facebook_button_blue_normal = 2130837663;
    public static final int com_facebook_button_blue_pressed = 2130837664;
    public static final int com_facebook_button_check = 2130837665;
    public static final int com_facebook_button_check_off = 2130837666;
    public static final int com_facebook_button_check_on = 2130837667;
    public static final int com_facebook_button_grey_focused = 2130837668;
    public static final int com_facebook_button_grey_normal = 2130837669;
    public static final int com_facebook_button_grey_pressed = 2130837670;
    public static final int com_facebook_close = 2130837671;
    public static final int com_facebook_inverse_icon = 2130837672;
    public static final int com_facebook_list_divider = 2130837673;
    public static final int com_facebook_list_section_header_background = 2130837674;
    public static final int com_facebook_loginbutton_silver = 2130837675;
    public static final int com_facebook_logo = 2130837676;
    public static final int com_facebook_picker_default_separator_color = 2130838011;
    public static final int com_facebook_picker_item_background = 2130837677;
    public static final int com_facebook_picker_list_focused = 2130837678;
    public static final int com_facebook_picker_list_longpressed = 2130837679;
    public static final int com_facebook_picker_list_pressed = 2130837680;
    public static final int com_facebook_picker_list_selector = 2130837681;
    public static final int com_facebook_picker_list_selector_background_transition = 2130837682;
    public static final int com_facebook_picker_list_selector_disabled = 2130837683;
    public static final int com_facebook_picker_magnifier = 2130837684;
    public static final int com_facebook_picker_top_button = 2130837685;
    public static final int com_facebook_place_default_icon = 2130837686;
    public static final int com_facebook_profile_default_icon = 2130837687;
    public static final int com_facebook_profile_picture_blank_portrait = 2130837688;
    public static final int com_facebook_profile_picture_blank_square = 2130837689;
    public static final int com_facebook_tooltip_black_background = 2130837690;
    public static final int com_facebook_tooltip_black_bottomnub = 2130837691;
    public static final int com_facebook_tooltip_black_topnub = 2130837692;
    public static final int com_facebook_tooltip_black_xout = 2130837693;
    public static final int com_facebook_tooltip_blue_background = 2130837694;
    public static final int com_facebook_tooltip_blue_bottomnub = 2130837695;
    public static final int com_facebook_tooltip_blue_topnub = 2130837696;
    public static final int com_facebook_tooltip_blue_xout = 2130837697;
    public static final int com_facebook_top_background = 2130837698;
    public static final int com_facebook_top_button = 2130837699;
    public static final int com_facebook_usersettingsfragment_background_gradient = 2130837700;
  }

  public static final class id
  {
    public static final int com_facebook_body_frame = 2131690061;
    public static final int com_facebook_button_xout = 2131690063;
    public static final int com_facebook_login_activity_progress_bar = 2131690045;
    public static final int com_facebook_picker_activity_circle = 2131690044;
    public static final int com_facebook_picker_checkbox = 2131690047;
    public static final int com_facebook_picker_checkbox_stub = 2131690051;
    public static final int com_facebook_picker_divider = 2131690055;
    public static final int com_facebook_picker_done_button = 2131690054;
    public static final int com_facebook_picker_image = 2131690048;
    public static final int com_facebook_picker_list_section_header = 2131690052;
    public static final int com_facebook_picker_list_view = 2131690043;
    public static final int com_facebook_picker_profile_pic_stub = 2131690049;
    public static final int com_facebook_picker_row_activity_circle = 2131690046;
    public static final int com_facebook_picker_search_text = 2131690060;
    public static final int com_facebook_picker_title = 2131690050;
    public static final int com_facebook_picker_title_bar = 2131690057;
    public static final int com_facebook_picker_title_bar_stub = 2131690056;
    public static final int com_facebook_picker_top_bar = 2131690053;
    public static final int com_facebook_search_bar_view = 2131690059;
    public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131690065;
    public static final int com_facebook_tooltip_bubble_view_text_body = 2131690064;
    public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131690062;
    public static final int com_facebook_usersettingsfragment_login_button = 2131690068;
    public static final int com_facebook_usersettingsfragment_logo_image = 2131690066;
    public static final int com_facebook_usersettingsfragment_profile_name = 2131690067;
    public static final int large = 2131689567;
    public static final int normal = 2131689496;
    public static final int picker_subtitle = 2131690058;
    public static final int small = 2131689568;
  }

  public static final class layout
  {
    public static final int com_facebook_friendpickerfragment = 2130903144;
    public static final int com_facebook_login_activity_layout = 2130903145;
    public static final int com_facebook_picker_activity_circle_row = 2130903146;
    public static final int com_facebook_picker_checkbox = 2130903147;
    public static final int com_facebook_picker_image = 2130903148;
    public static final int com_facebook_picker_list_row = 2130903149;
    public static final int com_facebook_picker_list_section_header = 2130903150;
    public static final int com_facebook_picker_search_box = 2130903151;
    public static final int com_facebook_picker_title_bar = 2130903152;
    public static final int com_facebook_picker_title_bar_stub = 2130903153;
    public static final int com_facebook_placepickerfragment = 2130903154;
    public static final int com_facebook_placepickerfragment_list_row = 2130903155;
    public static final int com_facebook_search_bar_layout = 2130903156;
    public static final int com_facebook_tooltip_bubble = 2130903157;
    public static final int com_facebook_usersettingsfragment = 2130903158;
  }

  public static final class string
  {
    public static final int com_facebook_choose_friends = 2131230762;
    public static final int com_facebook_dialogloginactivity_ok_button = 2131230763;
    public static final int com_facebook_internet_permission_error_message = 2131230764;
    public static final int com_facebook_internet_permission_error_title = 2131230765;
    public static final int com_facebook_loading = 2131230766;
    public static final int com_facebook_loginview_cancel_action = 2131230767;
    public static final int com_facebook_loginview_log_in_button = 2131230768;
    public static final int com_facebook_loginview_log_out_action = 2131230769;
    public static final int com_facebook_loginview_log_out_button = 2131230770;
    public static final int com_facebook_loginview_logged_in_as = 2131230771;
    public static final int com_facebook_loginview_logged_in_using_facebook = 2131230772;
    public static final int com_facebook_logo_content_description = 2131230773;
    public static final int com_facebook_nearby = 2131230774;
    public static final int com_facebook_picker_done_button_text = 2131230775;
    public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131230776;
    public static final int com_facebook_placepicker_subtitle_format = 2131230777;
    public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131230778;
    public static final int com_facebook_requesterror_password_changed = 2131230779;
    public static final int com_facebook_requesterror_permissions = 2131230780;
    public static final int com_facebook_requesterror_reconnect = 2131230781;
    public static final int com_facebook_requesterror_relogin = 2131230782;
    public static final int com_facebook_requesterror_web_login = 2131230783;
    public static final int com_facebook_tooltip_default = 2131230886;
    public static final int com_facebook_usersettingsfragment_log_in_button = 2131230784;
    public static final int com_facebook_usersettingsfragment_logged_in = 2131230785;
    public static final int com_facebook_usersettingsfragment_not_logged_in = 2131230786;
  }

  public static final class style
  {
    public static final int com_facebook_loginview_default_style = 2131362194;
    public static final int com_facebook_loginview_silver_style = 2131362195;
    public static final int tooltip_bubble_text = 2131362201;
  }

  public static final class styleable
  {
    public static final int[] com_facebook_friend_picker_fragment = { 2130772398 };
    public static final int com_facebook_friend_picker_fragment_multi_select = 0;
    public static final int[] com_facebook_login_view = { 2130772399, 2130772400, 2130772401, 2130772402 };
    public static final int[] com_facebook_picker_fragment = { 2130772403, 2130772404, 2130772405, 2130772406, 2130772407, 2130772408, 2130772409 };
    public static final int com_facebook_login_view_confirm_logout = 0;
    public static final int com_facebook_login_view_fetch_user_info = 1;
    public static final int com_facebook_login_view_login_text = 2;
    public static final int com_facebook_login_view_logout_text = 3;
    public static final int com_facebook_picker_fragment_done_button_background = 6;
    public static final int com_facebook_picker_fragment_done_button_text = 4;
    public static final int com_facebook_picker_fragment_extra_fields = 1;
    public static final int com_facebook_picker_fragment_show_pictures = 0;
    public static final int com_facebook_picker_fragment_show_title_bar = 2;
    public static final int com_facebook_picker_fragment_title_bar_background = 5;
    public static final int com_facebook_picker_fragment_title_text = 3;
    public static final int[] com_facebook_place_picker_fragment = { 2130772410, 2130772411, 2130772412, 2130772413 };
    public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
    public static final int com_facebook_place_picker_fragment_results_limit = 1;
    public static final int com_facebook_place_picker_fragment_search_text = 2;
    public static final int com_facebook_place_picker_fragment_show_search_box = 3;
    public static final int[] com_facebook_profile_picture_view = { 2130772414, 2130772415 };
    public static final int com_facebook_profile_picture_view_is_cropped = 1;
    public static final int com_facebook_profile_picture_view_preset_size = 0;
  }
}
