/*
 * Each entry of ImageHelper.BACKGROUNDS becomes one tile in a grid, and a tile's grid position is
 * also its index in that array. A tap passes that position to ImageHelper.setBackgroundIndex and
 * closes the screen. The same index also picks the blurred twin in BACKGROUNDS_BLURRED. The action
 * bar's up arrow closes the screen without saving anything.
 */
package com.renravo.sweetsleep.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.helper.ImageHelper;

/**
 * Shows the backgrounds in a grid. Tapping one saves it through ImageHelper and closes the screen.
 */
public class ActivityBackgroundChanger extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow produces the android.R.id.home item that onOptionsItemSelected handles.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.pref_background_title);

        setContentView(R.layout.activity_background_changer);

        GridView gvBackground = (GridView) findViewById(R.id.gvBackground);
        gvBackground.setAdapter(new BackgroundAdapter());
        gvBackground.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is the array index: getItemId returns the position and getView draws
                // BACKGROUNDS[position]. So tile 2 saves index 2, which later yields bg_3 or
                // bg_3_blur.
                ImageHelper.setBackgroundIndex(position);
                // setBackgroundIndex writes with commit, which is synchronous, so the new index is
                // stored before the screen closes.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without saving. Any other menu item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class BackgroundAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ImageHelper.BACKGROUNDS.length;
        }

        @Override
        public Object getItem(int position) {
            return ImageHelper.BACKGROUNDS[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, matching the array index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because this adapter only ever returns ImageViews, so any recycled
            // view is one of them.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(ActivityBackgroundChanger.this);
                // A fixed height in dp, so the small solid images fill a visible tile.
                int height = (int) (160 * getResources().getDisplayMetrics().density);
                // Only new views get their size and scale type; recycled views keep both. At
                // density 2.0 the height is 320 px, and the width fills the grid column.
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // This is set on every call, because a recycled view may still show another position's
            // image.
            imageView.setImageResource(ImageHelper.BACKGROUNDS[position]);
            return imageView;
        }
    }
}
