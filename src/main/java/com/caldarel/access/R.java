package com.caldarel.access;

public final class R {
    public static final class attr {
        public static final int isDropDownStyle = 0x7f0101c0;
        public static final int isOnBottomStyle = 0x7f0101c1;
        public static final int isAutoLoadOnBottom = 0x7f0101c2;
        public static final int confirm_logout = 0x7f0101af;
        public static final int done_button_background = 0x7f0101b9;
        public static final int done_button_text = 0x7f0101b7;
        public static final int extra_fields = 0x7f0101b4;
        public static final int fetch_user_info = 0x7f0101b0;
        public static final int is_cropped = 0x7f0101bf;
        public static final int login_text = 0x7f0101b1;
        public static final int logout_text = 0x7f0101b2;
        public static final int multi_select = 0x7f0101ae;
        public static final int preset_size = 0x7f0101be;
        public static final int radius_in_meters = 0x7f0101ba;
        public static final int results_limit = 0x7f0101bb;
        public static final int search_text = 0x7f0101bc;
        public static final int show_pictures = 0x7f0101b3;
        public static final int show_search_box = 0x7f0101bd;
        public static final int show_title_bar = 0x7f0101b5;
        public static final int title_bar_background = 0x7f0101b8;
        public static final int title_text = 0x7f0101b6;
    }
    public static final class dimen {
        public static final int max_width_image_on_mem=0x7f0900c3;
        public static final int max_height_image_on_mem=0x7f0900c2;
        public static final int drop_down_list_footer_button_height=0x7f0900ab;
        public static final int drop_down_list_header_padding_top=0x7f0900af;
        public static final int drop_down_list_header_release_min_distance=0x7f0900b1;
        public static final int drop_down_list_header_padding_bottom=0x7f0900ae;
        public static final int drop_down_list_footer_progress_bar_height=0x7f0900ad;
        public static final int drop_down_list_header_progress_bar_height=0x7f0900b0;
        public static final int drop_down_list_footer_button_margin_left=0x7f0900ac;
        public static final int com_facebook_loginview_padding_bottom=0x7f090072;
        public static final int com_facebook_tooltip_horizontal_padding=0x7f09007b;
        public static final int com_facebook_loginview_text_size=0x7f090076;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f09007d;
        public static final int com_facebook_loginview_padding_left=0x7f090073;
        public static final int com_facebook_loginview_padding_right=0x7f090074;
        public static final int com_facebook_loginview_padding_top=0x7f090075;
        public static final int com_facebook_picker_divider_width=0x7f090001;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f09007c;
        public static final int com_facebook_loginview_compound_drawable_padding=0x7f090071;
        public static final int com_facebook_picker_place_image_size=0x7f090077;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f090078;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f090079;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f09007a;
    }
    public static final class id {
        public static final int drop_down_list_header_default_text=0x7f0f0284;
        public static final int drop_down_list_header_progress_bar=0x7f0f0281;
        public static final int drop_down_list_footer_button=0x7f0f0280;
        public static final int drop_down_list_header_default_text_layout=0x7f0f0282;
        public static final int drop_down_list_footer_progress_bar=0x7f0f027f;
        public static final int drop_down_list_header_image=0x7f0f0283;
        public static final int drop_down_list_header_second_text=0x7f0f0285;
        public static final int com_facebook_body_frame=0x7f0f024d;
        public static final int com_facebook_button_xout=0x7f0f024f;
        public static final int com_facebook_login_activity_progress_bar=0x7f0f023d;
        public static final int com_facebook_picker_activity_circle=0x7f0f023c;
        public static final int com_facebook_picker_checkbox=0x7f0f023f;
        public static final int com_facebook_picker_checkbox_stub=0x7f0f0243;
        public static final int com_facebook_picker_divider=0x7f0f0247;
        public static final int com_facebook_picker_done_button=0x7f0f0246;
        public static final int com_facebook_picker_image=0x7f0f0240;
        public static final int com_facebook_picker_list_section_header=0x7f0f0244;
        public static final int com_facebook_picker_list_view=0x7f0f023b;
        public static final int com_facebook_picker_profile_pic_stub=0x7f0f0241;
        public static final int com_facebook_picker_row_activity_circle=0x7f0f023e;
        public static final int com_facebook_picker_search_text=0x7f0f024c;
        public static final int com_facebook_picker_title=0x7f0f0242;
        public static final int com_facebook_picker_title_bar=0x7f0f0249;
        public static final int com_facebook_picker_title_bar_stub=0x7f0f0248;
        public static final int com_facebook_picker_top_bar=0x7f0f0245;
        public static final int com_facebook_search_bar_view=0x7f0f024b;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer=0x7f0f0251;
        public static final int com_facebook_tooltip_bubble_view_text_body=0x7f0f0250;
        public static final int com_facebook_tooltip_bubble_view_top_pointer=0x7f0f024e;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f0f0254;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f0f0252;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f0f0253;
        public static final int epb_circular_progress=0x7f0f034a;
        public static final int epb_text=0x7f0f0349;
        public static final int large=0x7f0f005f;
        public static final int normal=0x7f0f0018;
        public static final int picker_subtitle=0x7f0f024a;
        public static final int small=0x7f0f0060;
    }
    public static final class styleable {
        public static final int[] drop_down_list_attr=new int[]{R.attr.isDropDownStyle/*2130772416*/, R.attr.isOnBottomStyle/*2130772417*/, R.attr.isAutoLoadOnBottom/*2130772418*/};
        public static final int drop_down_list_attr_isDropDownStyle=0;
        public static final int drop_down_list_attr_isOnBottomStyle=1;
        public static final int drop_down_list_attr_isAutoLoadOnBottom=2;
        public static final int[] com_facebook_friend_picker_fragment=new int[]{R.attr.multi_select/*2130772398*/};
        public static final int com_facebook_friend_picker_fragment_multi_select=0;
        public static final int[] com_facebook_login_view=new int[]{R.attr.confirm_logout/*2130772399*/, R.attr.fetch_user_info/*2130772400*/, R.attr.login_text/*2130772401*/, R.attr.logout_text/*2130772402*/};
        public static final int com_facebook_login_view_confirm_logout=0;
        public static final int com_facebook_login_view_fetch_user_info=1;
        public static final int com_facebook_login_view_login_text=2;
        public static final int com_facebook_login_view_logout_text=3;
        public static final int[] com_facebook_picker_fragment=new int[]{R.attr.show_pictures/*2130772403*/, R.attr.extra_fields/*2130772404*/, R.attr.show_title_bar/*2130772405*/, R.attr.title_text/*2130772406*/,
                R.attr.done_button_text/*2130772407*/, R.attr.title_bar_background/*2130772408*/, R.attr.done_button_background/*2130772409*/};
        public static final int com_facebook_picker_fragment_show_pictures=0;
        public static final int com_facebook_picker_fragment_extra_fields=1;
        public static final int com_facebook_picker_fragment_show_title_bar=2;
        public static final int com_facebook_picker_fragment_title_text=3;
        public static final int com_facebook_picker_fragment_done_button_text=4;
        public static final int com_facebook_picker_fragment_title_bar_background=5;
        public static final int com_facebook_picker_fragment_done_button_background=6;
        public static final int[] com_facebook_place_picker_fragment=new int[]{R.attr.radius_in_meters/*2130772410*/, R.attr.results_limit/*2130772411*/, R.attr.search_text/*2130772412*/, R.attr.show_search_box/*2130772413*/};
        public static final int com_facebook_place_picker_fragment_radius_in_meters=0;
        public static final int com_facebook_place_picker_fragment_results_limit=1;
        public static final int com_facebook_place_picker_fragment_search_text=2;
        public static final int com_facebook_place_picker_fragment_show_search_box=3;
        public static final int[] com_facebook_profile_picture_view=new int[]{R.attr.preset_size/*2130772414*/, R.attr.is_cropped/*2130772415*/};
        public static final int com_facebook_profile_picture_view_preset_size=0;
        public static final int com_facebook_profile_picture_view_is_cropped=1;
    }
    public static final class style {
        public static final int tooltip_bubble_text=0x7f0a0199;
        public static final int com_facebook_loginview_silver_style=0x7f0a0193;
        public static final int drop_down_list_header_font_style=0x7f0a0196;
        public static final int drop_down_list_footer_font_style=0x7f0a0194;
        public static final int drop_down_list_footer_progress_bar_style=0x7f0a0195;
        public static final int drop_down_list_header_progress_bar_style=0x7f0a0197;
        public static final int drop_down_list_header_second_font_style=0x7f0a0198;
        public static final int com_facebook_loginview_default_style=0x7f0a0192;
        public static final int AppBaseTheme=0x7f0a000c;
        public static final int AppTheme=0x7f0a00a8;
    }
    public static final class layout {
        public static final int com_facebook_picker_activity_circle_row=0x7f03006a;
        public static final int com_facebook_picker_checkbox=0x7f03006b;
        public static final int com_facebook_picker_list_row=0x7f03006d;
        public static final int com_facebook_picker_search_box=0x7f03006f;
        public static final int com_facebook_placepickerfragment=0x7f030072;
		public static final int com_facebook_placepickerfragment_list_row=0x7f030073;
		public static final int com_facebook_picker_title_bar=0x7f030070;
		public static final int view_progress_button=0x7f030102;
		public static final int com_facebook_friendpickerfragment=0x7f030068;
		public static final int com_facebook_login_activity_layout=0x7f030069;
		public static final int com_facebook_picker_image=0x7f03006c;
		public static final int com_facebook_picker_list_section_header=0x7f03006e;
		public static final int com_facebook_picker_title_bar_stub=0x7f030071;
		public static final int com_facebook_search_bar_layout=0x7f030074;
		public static final int com_facebook_tooltip_bubble=0x7f030075;
		public static final int com_facebook_usersettingsfragment=0x7f030076;
		
		public static final int drop_down_list_header=0x7f030093;
		public static final int drop_down_list_footer=0x7f030092;
    }
    public static final class drawable{
    	public static final int com_facebook_loginbutton_silver=0x7f0200ab;
    	public static final int com_facebook_logo=0x7f0200ac;
    	public static final int com_facebook_picker_top_button=0x7f0200b5;
    	public static final int com_facebook_button_grey_pressed=0x7f0200a6;
    	public static final int com_facebook_top_button=0x7f0200c3;
    	public static final int com_facebook_button_grey_focused=0x7f0200a4;
    	public static final int com_facebook_picker_item_background=0x7f0200ad;
    	public static final int com_facebook_button_check=0x7f0200a1;
    	public static final int com_facebook_top_background=0x7f0200c2;
    	public static final int com_facebook_button_blue_normal=0x7f02009f;
    	public static final int com_facebook_button_blue=0x7f02009d;
    	public static final int com_facebook_place_default_icon=0x7f0200b6;
    	public static final int com_facebook_button_blue_pressed=0x7f0200a0;
    	public static final int com_facebook_list_divider=0x7f0200a9;
    	public static final int com_facebook_picker_list_selector=0x7f0200b1;
    	public static final int com_facebook_picker_magnifier=0x7f0200b4;
    	public static final int com_facebook_picker_list_longpressed=0x7f0200af;
    	public static final int com_facebook_picker_list_focused=0x7f0200ae;
    	public static final int com_facebook_button_grey_normal=0x7f0200a5;
    	public static final int com_facebook_close=0x7f0200a7;
    	public static final int com_facebook_picker_list_selector_background_transition=0x7f0200b2;
    	public static final int com_facebook_button_blue_focused=0x7f02009e;
    	public static final int com_facebook_button_check_on=0x7f0200a3;
    	public static final int com_facebook_inverse_icon=0x7f0200a8;
    	public static final int com_facebook_list_section_header_background=0x7f0200aa;
    	public static final int com_facebook_picker_default_separator_color=0x7f0201fb;
    	public static final int com_facebook_picker_list_pressed=0x7f0200b0;
    	public static final int com_facebook_profile_default_icon=0x7f0200b7;
    	public static final int com_facebook_profile_picture_blank_portrait=0x7f0200b8;
    	public static final int com_facebook_profile_picture_blank_square=0x7f0200b9;
    	public static final int com_facebook_tooltip_black_background=0x7f0200ba;
    	public static final int com_facebook_tooltip_black_bottomnub=0x7f0200bb;
    	public static final int com_facebook_tooltip_black_topnub=0x7f0200bc;
    	public static final int com_facebook_tooltip_black_xout=0x7f0200bd;
    	public static final int com_facebook_tooltip_blue_background=0x7f0200be;
    	public static final int com_facebook_tooltip_blue_bottomnub=0x7f0200bf;
    	public static final int com_facebook_tooltip_blue_topnub=0x7f0200c0;
    	public static final int com_facebook_tooltip_blue_xout=0x7f0200c1;
    	public static final int com_facebook_usersettingsfragment_background_gradient=0x7f0200c4;
    	
		public static final int hex_mask=0x7f020121;
		
		public static final int com_facebook_picker_list_selector_disabled = 0x7f0200b3;
		public static final int com_facebook_button_check_off = 0x7f0200a2;
		public static final int gradient_black_transp_top=0x7f02011c;
		public static final int gradient_black_transp_bottom=0x7f020119;
		public static final int gradient_black_transp_left=0x7f02011a;
		public static final int gradient_black_transp_right=0x7f02011b;
		public static final int loading_ez=0x7f020171;
		public static final int loading = 0x7f020170;
		public static final int search_input=0x7f0201bf;
		public static final int clouds=0x7f020099;
		public static final int dline_pattern=0x7f0200eb;
		public static final int dlines=0x7f0200ec;
		public static final int ic_launcher=0x7f02014c;
		public static final int unkown_user=0x7f0201e2;
		public static final int ez_top;
		public static final int ez_top2=0x7f0200fc;
		public static final int default_background=0x7f0200e2;
		public static final int clouds_=0x7f02009a;
		public static final int clouds_broken=0x7f02009b;
		public static final int clouds_broken_=0x7f02009c;
		public static final int arrow_down=0x7f02005c;
		public static final int button_simple_blue_real=0x7f020078;
		public static final int button_simple_gray=0x7f020079;
		public static final int button_simple_gray_dark=0x7f02007a;
		public static final int button_simple_green=0x7f02007b;
		public static final int button_simple_red=0x7f02007c;
		public static final int discover_icon=0x7f0200ea;
		public static final int drop_down_list_arrow=0x7f0200f3;
		public static final int ic_action_check=0x7f020122;
		public static final int ic_cancel_white_48dp=0x7f020136;
		public static final int ic_home=0x7f020148;
		public static final int picture_draw=0x7f02019d;
		public static final int progress_circular_bg=0x7f0201b0;
		public static final int shadow_down=0x7f0201c2;
		public static final int tags_bg=0x7f0201cf;
		public static final int transparent=0x7f0201db;

		static {
			ez_top=0x7f0200fb;
		}
	}
	public static final class color{
		public static final int com_facebook_picker_search_bar_text=0x7f0d002b;
		public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f0d002d;
		public static final int com_facebook_picker_search_bar_background=0x7f0d002a;
		public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f0d002e;
		public static final int com_facebook_loginview_text_color=0x7f0d0029;
		public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f0d002c;
		public static final int com_facebook_blue=0x7f0d0028;
		public static final int black_semit=0x7f0d0013;
		public static final int black_semit_dark=0x7f0d0014;
		public static final int black_semit_kinda_dark=0x7f0d0015;
		public static final int blue_brand=0x7f0d0017;
		public static final int blue_brand_dark=0x7f0d0018;
		public static final int blue_light=0x7f0d001a;
		public static final int drop_down_list_footer_font_color=0x7f0d004f;
		public static final int drop_down_list_header_font_color=0x7f0d0050;
		public static final int drop_down_list_header_second_font_color=0x7f0d0051;
		public static final int gray=0x7f0d0056;
		public static final int gray_brand=0x7f0d0057;
		public static final int gray_brand_semit=0x7f0d0058;
		public static final int gray_dark=0x7f0d0059;
		public static final int gray_title=0x7f0d005a;
		public static final int green=0x7f0d005b;
		public static final int red_dark=0x7f0d008b;
		public static final int white=0x7f0d00a1;
		public static final int white_grayed=0x7f0d00a2;
		public static final int white_invisible=0x7f0d00a3;
		public static final int white_semit=0x7f0d00a4;
		public static final int white_semivt=0x7f0d00a5;
	}
	public static final class anim{
		public static final int pulse=0x7f040011;
		public static final int slide_up=0x7f040018;
	}
	public static final class string{
		public static final int com_facebook_dialogloginactivity_ok_button=0x7f08002b;
		public static final int com_facebook_requesterror_relogin=0x7f08003e;
		public static final int com_facebook_loginview_log_out_button=0x7f080032;
		public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f08003a;
		public static final int com_facebook_requesterror_password_changed=0x7f08003b;
		public static final int com_facebook_picker_done_button_text=0x7f080037;
		public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f080042;
		public static final int com_facebook_logo_content_description=0x7f080035;
		public static final int com_facebook_loginview_log_in_button=0x7f080030;
		public static final int com_facebook_loginview_logged_in_as=0x7f080033;
		public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f080038;
		public static final int com_facebook_placepicker_subtitle_format = 0x7f080039;
		public static final int com_facebook_choose_friends = 0x7f08002a;
		public static final int com_facebook_requesterror_reconnect=0x7f08003d;
		public static final int com_facebook_nearby=0x7f080036;
		public static final int com_facebook_requesterror_permissions=0x7f08003c;
		public static final int com_facebook_usersettingsfragment_logged_in=0x7f080041;
		public static final int com_facebook_requesterror_web_login=0x7f08003f;
		public static final int com_facebook_loading=0x7f08002e;
		public static final int com_facebook_loginview_cancel_action=0x7f08002f;
		public static final int com_facebook_loginview_log_out_action = 0x7f080031;
		public static final int com_facebook_loginview_logged_in_using_facebook=0x7f080034;
		public static final int com_facebook_tooltip_default=0x7f0800a6;
		public static final int com_facebook_usersettingsfragment_log_in_button=0x7f080040;
		public static final int com_facebook_internet_permission_error_title=0x7f08002d;
		public static final int com_facebook_internet_permission_error_message=0x7f08002c;

		public static final int admining;
		public static final int search_results_tab;
		public static final int suggestions_tab;
		public static final int near;
		public static final int touch_open;
		public static final int saved_on;
		
		public static final int starting_;
		public static final int past;
		public static final int future;
		public static final int complete;
		
		public static final int syncronizing_;
		public static final int notif_uploaded_picture;
		public static final int image_content = 0x7f080131;
		public static final int downloading_ = 0x7f0800e5;
		public static final int download_complete_ = 0x7f0800e2;
		public static final int problem_uploading_picture_;
		public static final int lost_internet_access_;
		public static final int epb_loading= 0x7f080101;
		public static final int epb_error = 0x7f080100;
		public static final int epb_success = 0x7f080102;
		
		public static final int drop_down_list_header_pull_text= 0x7f0800ee;
		public static final int drop_down_list_header_loading_text= 0x7f0800ed;
		public static final int drop_down_list_header_default_text= 0x7f0800ec;
		public static final int drop_down_list_header_release_text= 0x7f0800ef;
		public static final int drop_down_list_footer_default_text= 0x7f0800e9;
		public static final int drop_down_list_footer_loading_text= 0x7f0800ea;
		public static final int drop_down_list_footer_no_more_text= 0x7f0800eb;
		
		public static final int app_name = 0x7f080078;
		public static final int problem_downloading_file_try_again_later = 0x7f0801d5;
		public static final int processing_image = 0x7f0801dd;
		public static final int notif_upload_prof_pic = 0x7f080196;
		
		public static final int installed_maps;
		public static final int fixed_map_id;
		public static final int problem_downloading_file;
		public static final int downloaing_file;

		static {
			admining = 0x7f08006c;
			search_results_tab = 0x7f080210;
			suggestions_tab = 0x7f08022f;
			near = 0x7f080177;
			touch_open = 0x7f080256;
			saved_on = 0x7f08020a;
			starting_ = 0x7f08022a;
			past = 0x7f0801b1;
			future = 0x7f080125;
			complete = 0x7f0800ac;
			syncronizing_ = 0x7f080231;
			notif_uploaded_picture = 0x7f080197;
			problem_uploading_picture_ = 0x7f0801d9;
			lost_internet_access_ = 0x7f080163;
			installed_maps = 0x7f080138;
			fixed_map_id = 0x7f08011a;
			problem_downloading_file = 0x7f0801d4;
			downloaing_file = 0x7f0800e8;
		}
	}

}
