package com.alvoza.lockit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

/**
 * The app's start: a pager whose page 0 is the document list and page 1 the new-document form.
 */
public class MainActivity extends FragmentActivity {

	private ViewPager pager;
	private DocumentListFragment documentListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new DocumentListFragment() : new CreateDocumentFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}

			/**
			 * Keeps the list page, whether it was just made or restored by the fragment manager.
			 */
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Object page = super.instantiateItem(container, position);
				if (position == 0) {
					documentListFragment = (DocumentListFragment) page;
				}
				return page;
			}
		});
	}

	public void setCurrentPagerItem(int item) {
		pager.setCurrentItem(item);
	}

	public void forceAdapterUpdate() {
		documentListFragment.forceAdapterUpdate();
	}
}
