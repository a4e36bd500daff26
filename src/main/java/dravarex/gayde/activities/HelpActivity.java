/*
 * Builds the help and about screen inside the base activity's shared content frame. It sets the
 * toolbar title, loads two profile photos with Picasso, links each profile row to a Facebook page
 * and shows the app's version name. Tapping the privacy entry opens an agreement dialog.
 * startDialog resets the three public flags, and the dialog's dropdown and button listeners then
 * update them, so their values always describe the most recently opened dialog.
 */
package dravarex.gayde.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.ViewUtils;
import dravarex.gayde.views.RobotoTextView;

public class HelpActivity extends GaydeActivity {
	/**
	 * Holds the base layout's content_frame; this screen's own layout is added into it as a child
	 * instead of replacing the whole window content.
	 */
	FrameLayout frameLayout;
	/**
	 * True while the terms section of the current dialog is expanded; the dropdown listener reads
	 * it to choose between expanding and collapsing.
	 */
	public boolean tosOpen = false;
	public boolean privacyOpen = false;
	/**
	 * Becomes true only when the agree button is pressed and false when the dialog is cancelled;
	 * it keeps its last value after the dialog has gone.
	 */
	public boolean tosAccept = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept in the inherited context field so the anonymous click listeners and the exception
		// report below can reach this activity.
		context = this;

		frameLayout = (FrameLayout) findViewById(R.id.content_frame);
		// Inflated with a null parent, so the root's layout attributes are not applied and addView
		// gives it the frame's default layout parameters.
		View v = getLayoutInflater().inflate(R.layout.activity_helpfeedback, null);
		frameLayout.addView(v);
		
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		initToolbar(appBarLayout, getResources().getString(R.string.title_activity_help));
		
		setCheckedDrawer(9);
			
		floatingActionButton.setTag(0);
		
		ImageView arthurProfile = (ImageView) frameLayout.findViewById(R.id.image_arthur);
		ImageView ruiProfile = (ImageView) frameLayout.findViewById(R.id.image_rui);
		
		TextView privacyPolicy = (TextView) frameLayout.findViewById(R.id.about_privacy);
		
		privacyPolicy.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				startDialog();
			}
		});
		
		//*** Load the first profile picture and set ***//
		String profileImage = "https://photos.example/profile_1.jpg";
		
		// Picasso shows the placeholder icon until the downloaded image is ready and then swaps it
		// into the view.
		Picasso.with(this)
        .load(profileImage)
        .placeholder(R.drawable.ic_person_md)
        .into(arthurProfile);
		//*** Load the second profile picture and set ***//
		String profileImage2 = "https://photos.example/profile_2.jpg";
		
		Picasso.with(this)
        .load(profileImage2)
        .placeholder(R.drawable.ic_person_md)
        .into(ruiProfile);
		
		// Each profile row passes its own fixed numeric id to getFBIntent, which decides between
		// the Facebook app and the website.
		findViewById(R.id.ll_rui).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String id = "100000000000001";
				Intent facebook = getFBIntent(context, id);
				startActivity(facebook);
			}
		});
		
		findViewById(R.id.ll_arthur).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String id = "100000000000002";
				Intent facebook = getFBIntent(context, id);
				startActivity(facebook);
			}
		});
		
		// Reads the versionName of this app's own package; if the lookup throws, the version text
		// keeps whatever the layout defines and the error is sent to analytics.
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			String version = info.versionName;        
			((TextView) findViewById(R.id.activity_help_version)).setText("Version: "+ version);
		}
		catch (NameNotFoundException e) {
			e.printStackTrace();
			AnalyticsUtils.reportException(context, e);
		}
	}
	
	public Intent getFBIntent(Context context, String facebookId) {
		Intent intent;
		
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			String facebookScheme = "fb://profile/" + facebookId;
			intent = new Intent(Intent.ACTION_VIEW,Uri.parse(facebookScheme));
		}
		catch (Exception e) {
			String facebookProfileUri = "https://www.facebook.com/" + facebookId;
			intent = new Intent(Intent.ACTION_VIEW,Uri.parse(facebookProfileUri));
		}
		
		return intent;
	}
	
	/**
	 * Each call creates a new title-less dialog with a transparent window background, so only the
	 * shapes drawn by the agreement layout are visible; its listeners capture that dialog and its
	 * views as finals.
	 */
	public void startDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.fragment_agreement);
		
		// The drawer open flags live on the activity, not on the dialog, so they are reset here:
		// every new dialog starts with both sections closed.
		tosOpen = false;
		privacyOpen = false;
		final ImageView tosDropdown, privacyDropdown;
		final LinearLayout privacyLL, tosLL;
		
		tosDropdown = (ImageView) dialog.findViewById(R.id.tos_dropdown);
		privacyDropdown = (ImageView) dialog.findViewById(R.id.privacy_dropdown);
		privacyLL = (LinearLayout) dialog.findViewById(R.id.activity_privacy_ll);
		tosLL = (LinearLayout) dialog.findViewById(R.id.activity_tos_ll);
		
		RobotoTextView agree = (RobotoTextView) dialog.findViewById(R.id.agreement_continue_enabled);
		
		WebView privacyText = (WebView) dialog.findViewById(R.id.privacy_text);
		
		// UTF-8 is used as the default encoding for any loaded page that does not declare its own.
		privacyText.getSettings().setDefaultTextEncodingName("utf-8");
		
		// Keeps a visible vertical scrollbar outside the content area instead of letting it fade
		// after scrolling stops.
		privacyText.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        privacyText.setScrollbarFadingEnabled(false);
        privacyText.setVerticalScrollBarEnabled(true);
        
        // The policy page is requested over the network each time the dialog opens, so it is only
        // visible once that load succeeds.
        privacyText.loadUrl("http://app.example/docs/privacy%20policy.html");
        
        privacyDropdown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both dropdowns toggle with the same expand_height dimension, converted to whole
				// pixels, and pass their arrow image to ViewUtils along with the section to
				// animate.
				if(!privacyOpen) {
					ViewUtils.expandMaterial(privacyLL,(int) getResources().getDimension(R.dimen.expand_height),privacyDropdown);
					privacyOpen = true;
				}
				else {
					ViewUtils.collapseMaterial(privacyLL,(int) getResources().getDimension(R.dimen.expand_height),privacyDropdown);
					privacyOpen = false;
				}
			}
		});
        
        tosDropdown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!tosOpen) {
					ViewUtils.expandMaterial(tosLL,(int) getResources().getDimension(R.dimen.expand_height),tosDropdown);
					tosOpen = true;
				}
				else {
					ViewUtils.collapseMaterial(tosLL,(int) getResources().getDimension(R.dimen.expand_height),tosDropdown);
					tosOpen = false;
				}
			}
		});
		
		// The cancel listener is attached after show(). This works because cancelling can only
		// happen once the user acts, which is after this method has returned.
		dialog.show();
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Runs when the dialog is closed without agreeing (back or a tap outside), not on
				// the dismiss() of the agree button, so the tosAccept set there is kept.
				tosAccept = false;
			}
		});
		
		agree.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// The flag is set before dismiss() so it is already true when the dialog closes.
				tosAccept = true;
				dialog.dismiss();
			}
		});
	}
}
