/*
 * Shows one landing page named by the "landing" intent extra: its list of elements, title, banner
 * image and background come from that page's plist. A stored plist is shown at once and refreshed
 * through setupInitialData with false; a missing one is requested with true. Taps go to
 * handleEvent.
 */
package com.quamelia;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.FileHandler;

import java.io.File;

public class LandingActivity extends BasicActivity {
	private static final String TAG = "LandingActivity";

	@BindView(R.id.imageViewBanner)
    ImageView imageViewBanner;
	@BindView(R.id.tvTitle)
    TextView tvTitle;
	@BindView(R.id.listView)
    ListView listView;
	private String landing;
	private ScreenAdapter adapter;
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
		ButterKnife.bind(this);
		// The launching intent must carry extras with "landing" and "title", or getExtras returns
		// null here.
		landing = getIntent().getExtras().getString("landing");

		String title = getIntent().getExtras().getString("title");

		getSupportActionBar().setTitle(title);

		setupUI();

		FileHandler fileHandler = new FileHandler(this);
		if (fileHandler.fileExists(landing)) {
			setupData(landing);
			setupInitialData(landing, false);
		} else {
			setupInitialData(landing, true);
		}
		// getBackgroundFileName returns bgFileName, which setupData sets only when the page was
		// already stored.
		setupBackground();
	}

	@Override
	protected boolean hasData() {
		FileHandler fileHandler = new FileHandler(this);
		return fileHandler.fileExists(landing);
	}
	
	/**
	 * Called before the adapter exists and again from setupData. The listener reads adapter only
	 * when a row is tapped.
	 */
	private void setupUI() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ScreenElement screenElement = adapter.getItem(position);
				LandingActivity.this.handleEvent(screenElement);
			}
		});
	}
	
	/**
	 * Reads the page named by landing, not by the argument.
	 */
	@Override
	protected void setupData(String pageFileName) {
		FileHandler fileHandler = new FileHandler(this);
		Screen landingScreen = fileHandler.getScreen(landing);
		
		if(landingScreen!=null) {
			if(landingScreen.getScreenElements()!=null) {
				adapter = new ScreenAdapter(LandingActivity.this, landingScreen.getScreenElements());
				listView.setAdapter(adapter);
				setupUI();
			}

			Picasso picasso = Picasso.with(this);
			picasso.setIndicatorsEnabled(false);
		    // The banner URL is the base URL, then "clients", the site id and the page's image3
		    // name, joined with File.separator.
		    picasso.load(NetUtils.getBaseURL() +"clients" + File.separator +"amfa32"+ File.separator + landingScreen.getImage3()).into(imageViewBanner);
		    bgFileName = landingScreen.getImage2();

		    tvTitle.setText(landingScreen.getName());
		}
	}
	/**
	 * Null until setupData has parsed the page.
	 */
	private String bgFileName;
	
	@Override
	protected String getBackgroundFileName() {
		return bgFileName;
	}
}
