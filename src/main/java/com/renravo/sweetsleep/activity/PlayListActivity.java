/*
 * Lists the user's stored playlists and lets the user pick, add or delete them. A tap outside
 * selection mode broadcasts the chosen list's id and closes the screen. The footer row and the add
 * menu item open PlayListDetailActivity for a new list, and non-premium users are limited to three
 * lists. The returned JSON is added or merged into the PlayList controller. Deletions come from
 * the multi-select action bar or from swiping a row away. Each change saves the whole list through
 * PlayListDao, so the controller, the adapter and the stored copy must be kept in step.
 */
package com.renravo.sweetsleep.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.adapter.PlayListAdapter;
import com.renravo.sweetsleep.controller.PlayList;
import com.renravo.sweetsleep.data.PlayListDao;
import com.renravo.sweetsleep.helper.ImageHelper;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.util.json.JSONSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Set;

public class PlayListActivity extends Activity{

    /**
     * Set to true only between onCreateActionMode and onDestroyActionMode; while it is true, the
     * click listener toggles row checks instead of picking a list.
     */
    private boolean mChoideMode = false;

    private ListView mListView;
    private PlayList mPlayList;
    private PlayListAdapter mAdapter;

    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mChoideMode) {
                // In modal multi-choice mode, setItemChecked also calls onItemCheckedStateChanged,
                // which updates the selection count and the adapter's record of checked rows.
                mListView.setItemChecked(position, !mAdapter.isPositionChecked(position));
            }
            else {
                PlayListItem playListItem = mAdapter.getItem(position);

                // The action and extra key must match whatever receiver listens for the picked
                // list; the id is sent rather than the item itself.
                Intent updateIntent = new Intent();
                updateIntent.setAction("com.renravo.sleepapp.SELECTED_LIST");
                updateIntent.putExtra("com.renravo.sleepapp.list_id", playListItem.getId());
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                manager.sendBroadcast(updateIntent);

                finish();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.activity_playList_title);

        setContentView(R.layout.activity_play_list);

        try {
            // If init throws, the catch below closes the screen before any adapter or save can
            // run.
            mPlayList = new PlayList(getBaseContext());
            mPlayList.init();
        }
        catch (IOException e1) {
            e1.printStackTrace();
            // Without the stored lists nothing is shown, so no later save can overwrite them.
            finish();
            return;
        }

        mListView = (ListView)findViewById(R.id.lvPlayList);

        mAdapter = new PlayListAdapter(this, R.layout.adapters_cabselection_row, R.id.the_text, mPlayList.getPlayList(), mPlayList);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(onItemClickListener);


        // The footer is inflated with the list as parent only to get layout params (attach is
        // false); addFooterView adds it below the rows.
        View footerView = getLayoutInflater().inflate(R.layout.play_list_empty_item, mListView, false);

        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyAppApplication.isPremium()) {
                    Intent i = new Intent(PlayListActivity.this, PlayListDetailActivity.class);
                    // An empty JSON string tells the detail screen to create a new list, and the
                    // current count goes with it.
                    i.putExtra("com.renravo.sleepapp.playlist_item_json", "");
                    i.putExtra("com.renravo.studyaide.playlist_item_count", mAdapter.getCount());
                    startActivityForResult(i, 0);
                }
                else {
                    // Free users may create a list only while there are 0 to 2; with 3 lists, a
                    // toast is shown instead of opening the detail screen.
                    if (mAdapter.getCount() > 2) {
                        Toast.makeText(getBaseContext(), "프리미엄을 통해서 재생목록을 추가해보세요.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Intent i = new Intent(PlayListActivity.this, PlayListDetailActivity.class);
                        i.putExtra("com.renravo.sleepapp.playlist_item_json", "");
                        i.putExtra("com.renravo.studyaide.playlist_item_count", mAdapter.getCount());
                        startActivityForResult(i, 0);

                    }
                }
            }
        });

        mListView.addFooterView(footerView);
        mListView.setEmptyView(findViewById(R.layout.play_list_empty_item));
        // Uses the blurred background image as the list's background.
        mListView.setBackgroundResource(ImageHelper.getBackgroundImageBlurred());

        // 멀티선택모드
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        MultiChoiceModeListener listener = new MultiChoiceModeListener() {
            // Counts the rows checked in the current action mode; it is used only for the title.
            private int nr = 0;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.cabselection_menu, menu);

                mChoideMode = true;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returns false because the menu needs no change after it is created.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Positions come from the adapter's own selection record, which
                // onItemCheckedStateChanged fills.
                Set<Integer> positions = mAdapter.getCurrentCheckedPosition();

                switch (item.getItemId()) {
                    case R.id.delete_entry:
                        // remove
                        ArrayList<Integer> deleteItems = new ArrayList<>();
                        for (final Integer pos : positions) {

                            PlayListItem playListItem = mAdapter.getItem(pos);
                            deleteItems.add(playListItem.getId());
                        }

                        for (int itemId : deleteItems)
                        {
                            mPlayList.remove(itemId);
                        }

                        // Saves the whole remaining list, not only the removed entries.
                        PlayListDao playListDao = new PlayListDao(getBaseContext());
                        playListDao.savePlayList(mPlayList.getPlayList());

                        // Finishing the mode calls onDestroyActionMode, which clears the selection
                        // and turns mChoideMode off before the list is redrawn.
                        mode.finish();
                        mAdapter.notifyDataSetChanged();

                        break;

                    default:
                        break;


                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are
                // deselected/unchecked.
                nr = 0;
                mAdapter.clearSelection();
                mChoideMode = false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {

                // Example: check two rows, then uncheck one, and nr goes 1, 2, 1, so the title
                // reads "1 " followed by the selected-items text.
                if (checked) {
                    nr++;
                    mAdapter.setNewSelection(position, checked);
                } else {
                    nr--;
                    mAdapter.removeSelection(position);
                }
                mode.setTitle(nr + " " + getString(R.string.activity_item_selected));
                mAdapter.notifyDataSetChanged();
            }

        };

        mListView.setMultiChoiceModeListener(listener);


        // Any row can be swiped away, since canDismiss returns true for every position.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {

                        // Positions arrive highest first, so removing one row does not move the
                        // rows still waiting. For [5, 2], row 5 goes first and row 2 still points
                        // to the same item. Each row is removed from the adapter, removed from the
                        // controller by id, and the list is saved again.
                        for (int position : reverseSortedPositions) {
                            PlayListItem playListItem = mAdapter.getItem(position);
                            int itemId = playListItem.getId();
                            mAdapter.remove(mAdapter.getItem(position));


                            mPlayList.remove(itemId);
                            PlayListDao playListDao = new PlayListDao(getBaseContext());
                            playListDao.savePlayList(mPlayList.getPlayList());
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });

        mListView.setOnTouchListener(touchListener);

        // Gives the swipe handler the list's scroll events as well as its touch events.
        mListView.setOnScrollListener(touchListener.makeScrollListener());


    }

    /**
     * Handles the result of both add paths, which use request code 0. Nothing changes unless the
     * detail screen returns RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0) {
            if(resultCode == Activity.RESULT_OK){

                String jsonString = data.getStringExtra("com.renravo.sleepapp.playlist_item_json");

                JSONSerializer json = new JSONSerializer();
                // The anonymous TypeToken subclass carries the PlayListItem type to the JSON
                // deserializer.
                Type type = new TypeToken<PlayListItem>(){}.getType();
                PlayListItem playListItem = json.deserialize(jsonString, type);
                // Id 0 marks a list that has not been stored yet, so it is added; any other id
                // replaces the matching entry, e.g. a returned id 7 modifies list 7.
                if (playListItem.getId() == 0) {
                    mPlayList.add(playListItem);
                }
                else {
                    mPlayList.modify(playListItem);
                }

                // The full list is saved after every add or edit, and then the adapter redraws.
                PlayListDao playListDao = new PlayListDao(getBaseContext());
                playListDao.savePlayList(mPlayList.getPlayList());

                mAdapter.notifyDataSetChanged();

            }
        }
    } //onActivityResult

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions_play_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            // Applies the same premium rule and extras as the footer row, so both ways of adding
            // behave alike.
            case R.id.add_list:
                if (MyAppApplication.isPremium()) {
                    Intent i = new Intent(this, PlayListDetailActivity.class);
                    i.putExtra("com.renravo.sleepapp.playlist_item_json", "");
                    i.putExtra("com.renravo.studyaide.playlist_item_count", mAdapter.getCount());
                    startActivityForResult(i, 0);
                }
                else {
                    if (mAdapter.getCount() > 2) {
                        Toast.makeText(getBaseContext(), "프리미엄을 통해서 재생목록을 추가해보세요.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Intent i = new Intent(this, PlayListDetailActivity.class);
                        i.putExtra("com.renravo.sleepapp.playlist_item_json", "");
                        i.putExtra("com.renravo.studyaide.playlist_item_count", mAdapter.getCount());
                        startActivityForResult(i, 0);

                    }
                }
                // The item counts as handled whether the detail screen opened or the toast was
                // shown.
                result = true;
                break;

            default:
                // If we did not handle it, return our super's answer
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


}
