/*
 * Lets the user reorder a set of images by dragging them in a grid, then returns the new order to
 * the caller. onCreate inflates the layout, sets the grid's column count and fills the drag list
 * from the intent's image bundle, in which each image is stored under its index written as a
 * string. save walks the same list that was handed to the adapter and pairs each image's original
 * index with its current position. That result goes back through setResult before the activity
 * finishes.
 */
package com.renratix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.renratix.R;
import com.renratix.adapters.DraggedPhotoAdapter;
import com.renratix.helpers.Device;
import com.renratix.models.ImageDataHolder;
import com.renratix.models.Pair;
import com.renratix.view.ActionBarComplexItemView;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

public class MosaicOrganizerActivity extends CommonActivity {

	public static final String EXTRA_IMAGE_BUNDLE = "imageBundle";
	public static final String EXTRA_RESULT_ORDER_PAIRS = "orderPairs";

	private GridLayoutManager gridLayoutManager;
	private DragListView dragListView;
	private ArrayList<Pair<Integer, ImageDataHolder>> draggedPhotoArray;

	private static final int MENU_ITEM_SAVE = 9001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If either check returns true, onCreate stops here, so no layout is inflated and no views
		// are looked up.
		if (redirectNotConnected()) return;
		if (redirectDeprecatedAppVersion()) return;

		setContentView(R.layout.activity_mosaic_organizer);
		dragListView = this.<DragListView>findViewById(R.id.mosaic_organizer_drag_list);
		initDragListViewLayoutManager();
		prepareToolBar(R.id.mosaic_organizer_toolbar, true, getString(R.string.mosaic_organizer_title), null, 0);
		showDragList();
	}

	public void initDragListViewLayoutManager() {
		// Tablets and landscape screens get three columns, and portrait phones get two. For
		// example, rotating a phone to landscape takes the grid from 2 columns to 3.
		int numberColumns = Device.isTablet(this) || Device.isLandscape(this) ? 3 : 2;
		// The manager is created and attached only once. Later calls, coming from
		// onConfigurationChanged, change only its span count, so the same manager stays attached
		// to the list.
		if (gridLayoutManager == null) {
			 gridLayoutManager = new GridLayoutManager(this, numberColumns);
			dragListView.setLayoutManager(gridLayoutManager);
		} else {
			gridLayoutManager.setSpanCount(numberColumns);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initDragListViewLayoutManager();
		afterConfigurationChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBarComplexItemView button = new ActionBarComplexItemView(this);
		button.setText(getString(R.string.mosaic_organizer_button_save));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// The item's title uses the publish string, while its action view shows the save label.
		// Both the view's click and a selection of the item lead to save.
		menu.add(Menu.NONE, MENU_ITEM_SAVE, 0, getString(R.string.editor_toolbar_button_publish))
				.setActionView(button)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_SAVE:
				save();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showDragList() {
		Bundle imageBundle = getIntent().getBundleExtra(EXTRA_IMAGE_BUNDLE);
		draggedPhotoArray = new ArrayList<>();
		// Keys are read as "0" up to "size-1". Each Pair's first value keeps the image's original
		// index, so the caller can map the new order back to its own list.
		for (int i = 0; i < imageBundle.size(); i++) {
			ImageDataHolder item = (ImageDataHolder) imageBundle.getSerializable(String.valueOf(i));
			draggedPhotoArray.add(new Pair<Integer, ImageDataHolder>(i, item));
		}
		DraggedPhotoAdapter adapter = new DraggedPhotoAdapter(draggedPhotoArray);
		dragListView.setAdapter(adapter, true);
		dragListView.setCanDragHorizontally(true);
		dragListView.setCustomDragItem(null);
	}

	private void save() {
		Intent data = new Intent();
		ArrayList<Pair<Integer, Integer>> data2 = new ArrayList<>();
		int i = 0;
		// The result is a list of (original index, new position) pairs in the list's current
		// order. For example, if the image that started at index 2 is now first, the list begins
		// with (2, 0).
		for (Pair<Integer, ImageDataHolder> picture: draggedPhotoArray) {
			data2.add(new Pair<Integer, Integer>(picture.first, i++));
		}
		data.putExtra(MosaicOrganizerActivity.EXTRA_RESULT_ORDER_PAIRS, data2);
		setResult(RESULT_OK, data);
		finish();
	}
}
