package com.caldarel.statics;

public final class R {
   public static final class anim {
      public static final int pulse = 2130968593;
      public static final int slide_up = 2130968600;
   }

   public static final class attr {
      public static final int confirm_logout = 2130772399;
      public static final int done_button_background = 2130772409;
      public static final int done_button_text = 2130772407;
      public static final int extra_fields = 2130772404;
      public static final int fetch_user_info = 2130772400;
      public static final int isAutoLoadOnBottom = 2130772418;
      public static final int isDropDownStyle = 2130772416;
      public static final int isOnBottomStyle = 2130772417;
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

   public static final class color {
      public static final int black_semit = 2131558419;
      public static final int black_semit_dark = 2131558420;
      public static final int black_semit_kinda_dark = 2131558421;
      public static final int blue_brand = 2131558423;
      public static final int blue_brand_dark = 2131558424;
      public static final int blue_light = 2131558426;
      public static final int com_facebook_blue = 2131558440;
      public static final int com_facebook_loginview_text_color = 2131558441;
      public static final int com_facebook_picker_search_bar_background = 2131558442;
      public static final int com_facebook_picker_search_bar_text = 2131558443;
      public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131558444;
      public static final int com_facebook_usersettingsfragment_connected_text_color = 2131558445;
      public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131558446;
      public static final int drop_down_list_footer_font_color = 2131558479;
      public static final int drop_down_list_header_font_color = 2131558480;
      public static final int drop_down_list_header_second_font_color = 2131558481;
      public static final int gray = 2131558486;
      public static final int gray_brand = 2131558487;
      public static final int gray_brand_semit = 2131558488;
      public static final int gray_dark = 2131558489;
      public static final int gray_title = 2131558490;
      public static final int green = 2131558491;
      public static final int red_dark = 2131558539;
      public static final int white = 2131558561;
      public static final int white_grayed = 2131558562;
      public static final int white_invisible = 2131558563;
      public static final int white_semit = 2131558564;
      public static final int white_semivt = 2131558565;
   }

   public static final class dimen {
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
      public static final int drop_down_list_footer_button_height = 2131296427;
      public static final int drop_down_list_footer_button_margin_left = 2131296428;
      public static final int drop_down_list_footer_progress_bar_height = 2131296429;
      public static final int drop_down_list_header_padding_bottom = 2131296430;
      public static final int drop_down_list_header_padding_top = 2131296431;
      public static final int drop_down_list_header_progress_bar_height = 2131296432;
      public static final int drop_down_list_header_release_min_distance = 2131296433;
      public static final int max_height_image_on_mem = 2131296450;
      public static final int max_width_image_on_mem = 2131296451;
   }

   public static final class drawable {
      public static final int arrow_down = 2130837596;
      public static final int button_simple_blue_real = 2130837624;
      public static final int button_simple_gray = 2130837625;
      public static final int button_simple_gray_dark = 2130837626;
      public static final int button_simple_green = 2130837627;
      public static final int button_simple_red = 2130837628;
      public static final int clouds = 2130837657;
      public static final int clouds_ = 2130837658;
      public static final int clouds_broken = 2130837659;
      public static final int clouds_broken_ = 2130837660;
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
      public static final int default_background = 2130837730;
      public static final int discover_icon = 2130837738;
      public static final int dline_pattern = 2130837739;
      public static final int dlines = 2130837740;
      public static final int drop_down_list_arrow = 2130837747;
      public static final int ez_top = 2130837755;
      public static final int ez_top2 = 2130837756;
      public static final int gradient_black_transp_bottom = 2130837785;
      public static final int gradient_black_transp_left = 2130837786;
      public static final int gradient_black_transp_right = 2130837787;
      public static final int gradient_black_transp_top = 2130837788;
      public static final int hex_mask = 2130837793;
      public static final int ic_action_check = 2130837794;
      public static final int ic_cancel_white_48dp = 2130837814;
      public static final int ic_home = 2130837832;
      public static final int loading = 2130837872;
      public static final int loading_ez = 2130837873;
      public static final int picture_draw = 2130837917;
      public static final int progress_circular_bg = 2130837936;
      public static final int search_input = 2130837951;
      public static final int shadow_down = 2130837954;
      public static final int tags_bg = 2130837967;
      public static final int transparent = 2130837979;
      public static final int unkown_user = 2130837986;
   }

   public static final class id {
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
      public static final int drop_down_list_footer_button = 2131690112;
      public static final int drop_down_list_footer_progress_bar = 2131690111;
      public static final int drop_down_list_header_default_text = 2131690116;
      public static final int drop_down_list_header_default_text_layout = 2131690114;
      public static final int drop_down_list_header_image = 2131690115;
      public static final int drop_down_list_header_progress_bar = 2131690113;
      public static final int drop_down_list_header_second_text = 2131690117;
      public static final int epb_circular_progress = 2131690314;
      public static final int epb_text = 2131690313;
      public static final int large = 2131689567;
      public static final int normal = 2131689496;
      public static final int picker_subtitle = 2131690058;
      public static final int small = 2131689568;
   }

   public static final class layout {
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
      public static final int drop_down_list_footer = 2130903186;
      public static final int drop_down_list_header = 2130903187;
      public static final int view_progress_button = 2130903298;
   }

   public static final class string {
      public static final int app_name = 2131230840;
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
      public static final int drop_down_list_footer_default_text = 2131230953;
      public static final int drop_down_list_footer_loading_text = 2131230954;
      public static final int drop_down_list_footer_no_more_text = 2131230955;
      public static final int drop_down_list_header_default_text = 2131230956;
      public static final int drop_down_list_header_loading_text = 2131230957;
      public static final int drop_down_list_header_pull_text = 2131230958;
      public static final int drop_down_list_header_release_text = 2131230959;
      public static final int epb_error = 2131230976;
      public static final int epb_loading = 2131230977;
      public static final int epb_success = 2131230978;
      public static final int image_content = 2131231025;
   }

   public static final class style {
      public static final int AppBaseTheme = 2131361804;
      public static final int AppTheme = 2131361960;
      public static final int com_facebook_loginview_default_style = 2131362194;
      public static final int com_facebook_loginview_silver_style = 2131362195;
      public static final int drop_down_list_footer_font_style = 2131362196;
      public static final int drop_down_list_footer_progress_bar_style = 2131362197;
      public static final int drop_down_list_header_font_style = 2131362198;
      public static final int drop_down_list_header_progress_bar_style = 2131362199;
      public static final int drop_down_list_header_second_font_style = 2131362200;
      public static final int tooltip_bubble_text = 2131362201;
   }

   public static final class styleable {
      public static final int com_facebook_friend_picker_fragment_multi_select = 0;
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
      public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
      public static final int com_facebook_place_picker_fragment_results_limit = 1;
      public static final int com_facebook_place_picker_fragment_search_text = 2;
      public static final int com_facebook_place_picker_fragment_show_search_box = 3;
      public static final int com_facebook_profile_picture_view_is_cropped = 1;
      public static final int com_facebook_profile_picture_view_preset_size = 0;
      public static final int drop_down_list_attr_isAutoLoadOnBottom = 2;
      public static final int drop_down_list_attr_isDropDownStyle = 0;
      public static final int drop_down_list_attr_isOnBottomStyle = 1;
      public static final int[] com_facebook_friend_picker_fragment = new int[]{2130772398};
      public static final int[] com_facebook_login_view = new int[]{2130772399, 2130772400, 2130772401, 2130772402};
      public static final int[] com_facebook_picker_fragment = new int[]{2130772403, 2130772404, 2130772405, 2130772406, 2130772407, 2130772408, 2130772409};
      public static final int[] com_facebook_place_picker_fragment = new int[]{2130772410, 2130772411, 2130772412, 2130772413};
      public static final int[] com_facebook_profile_picture_view = new int[]{2130772414, 2130772415};
      public static final int[] drop_down_list_attr = new int[]{2130772416, 2130772417, 2130772418};
   }
}
