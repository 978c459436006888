/*
 * Lets the user edit one playlist item and hands it back to the caller as JSON. The item comes
 * from the JSON extra in the launching Intent. When that string is empty, it comes instead from a
 * template taken from a PlayList built with a true flag. Five fixed setting rows and the item are
 * shown through PlayListDetailAdapter. BGM and SE choices arrive as local broadcasts, which
 * replace parts of mPlayListItem and refresh the adapter. Save serializes the item and returns it
 * with RESULT_OK; the receiver lives from the end of onCreate until onDestroy.
 */
package com.renravo.sweetsleep.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.adapter.PlayListDetailAdapter;
import com.renravo.sweetsleep.controller.MusicList;
import com.renravo.sweetsleep.controller.PlayList;
import com.renravo.sweetsleep.helper.ImageHelper;
import com.renravo.sweetsleep.model.Music;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.model.PlayList_ListViewItem;
import com.renravo.sweetsleep.model.SoundType;
import com.renravo.sweetsleep.util.json.JSONSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class PlayListDetailActivity extends ListActivity {

    /**
     * The adapter is built over mListViewItem and mPlayListItem, so when the receiver changes the
     * item, a call to notifyDataSetChanged redraws the rows.
     */
    PlayListDetailAdapter MyAdapter;
    ListView MyList;
    Context mContext;

    private ArrayList<PlayList_ListViewItem> mListViewItem;
    /**
     * The item being edited: set once in onCreate, changed by the broadcast receiver, and
     * serialized when the user saves.
     */
    private PlayListItem mPlayListItem;
    private BroadcastReceiver broadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.activity_playListDetail_title);

        setContentView(R.layout.activity_play_list_detail);

        mContext = getBaseContext();

        //設定項目の作成
        mListViewItem = new ArrayList<>();
        // The rows appear in this order. The first argument is 1 only for the BGM volume row and 0
        // for the others, and the second is the key naming each setting.
        mListViewItem.add(new PlayList_ListViewItem(0,"SET_TITLE","","","",0f));
        mListViewItem.add(new PlayList_ListViewItem(0,"SELECT_PLAY_TIME","","","",0f));
        mListViewItem.add(new PlayList_ListViewItem(0,"SELECT_BGM","","","",0f));
        mListViewItem.add(new PlayList_ListViewItem(1,"SET_BGM_VOLUME","","","",0f));
        mListViewItem.add(new PlayList_ListViewItem(0,"SELECT_SE","","","",0f));

        //Intentからサウンドリスト情報を取り出す。
        Intent i = getIntent();
        String jsonString = i.getStringExtra("com.renravo.sleepapp.playlist_item_json");

        if (jsonString.isEmpty()){
            try {
                // Template path: init may throw IOException. The item returned for 1 then gets id
                // 0 and a numbered title.
                PlayList playList = new PlayList(getBaseContext(),true);
                playList.init();
                mPlayListItem = playList.getPlayListItem(1);
                mPlayListItem.setId(0);
                // The title number is the passed count plus one. With a count extra of 3 the title
                // is the localized base text followed by " 4"; a missing extra gives 1.
                int lastCount = i.getIntExtra("com.renravo.studyaide.playlist_item_count",0) + 1;
                mPlayListItem.setTitle(mContext.getString(R.string.txt_playlist_set_title) + " " + lastCount);
            } catch (IOException e) {
                e.printStackTrace();
                // There is no item to edit, so the screen closes without a result.
                finish();
                return;
            }
        }else {
            JSONSerializer json = new JSONSerializer();
            Type type = new TypeToken<PlayListItem>(){}.getType();
            // The Type captured by the TypeToken tells the deserializer to build a PlayListItem.
            mPlayListItem = json.deserialize(jsonString, type);
        }

        //Adapterに関連づけ
        MyAdapter = new PlayListDetailAdapter(this, mListViewItem, mPlayListItem);
        MyList = getListView();
        setListAdapter(MyAdapter);

        //リストをぼかす
        MyList.setBackgroundResource(ImageHelper.getBackgroundImageBlurred());

        // Registered only after MyAdapter exists, because the receiver calls notifyDataSetChanged
        // on it.
        setPlayBroadcastReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.actions_play_list_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean result = true;
        switch(item.getItemId()){
            // Home and cancel both finish without setResult, so the caller receives
            // RESULT_CANCELED and no JSON.
            case android.R.id.home:
                finish();
                break;

            case R.id.action_play_list_detail_cancel:
                finish();
                break;

            case R.id.action_play_list_detail_save:
                //サウンドの設定が未設定の場合、対応するオブジェクトを初期化する。
                if (mPlayListItem.getSe() == null){
                    ArrayList<Music> musicList = new ArrayList<>();
                    musicList.add(new Music());
                    mPlayListItem.setSe(musicList);
                }

                //設定をJSONオブジェクトにする。
                JSONSerializer json = new JSONSerializer();
                String jsonString = json.serialize(mPlayListItem);
                Log.d("SLEEPAPP", "PlayList-JSON Set:" + jsonString);

                //呼び出し元のActivityへ返す。
                Intent intent = new Intent();
                // The same extra key as the input, so the caller reads the result back the way it
                // passed the item in.
                intent.putExtra("com.renravo.sleepapp.playlist_item_json",jsonString);
                setResult(Activity.RESULT_OK, intent);

                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // A closed screen no longer takes the selectors' broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void setPlayBroadcastReceiver(){

        IntentFilter filter = new IntentFilter();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        filter.addAction("com.renravo.sleepapp.SELECTED_DETAIL_BGM");
        filter.addAction("com.renravo.sleepapp.SELECTED_DETAIL_SE");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle bundle = intent.getExtras();
                if ("com.renravo.sleepapp.SELECTED_DETAIL_BGM".equals(intent.getAction())){
                    // Index 0 means play all, and the existing BGM list is kept as it was. Other
                    // values are shifted by one into the BGM MusicList: checkedItem 3 selects
                    // musicList.get(2).
                    int checkedItem = bundle.getInt("com.renravo.sleepapp.SELECTED_BGM_ITEM");

                    //BGMのMusicListを生成する。
                    MusicList musicList = new MusicList(mContext, SoundType.BGM);

                    if (checkedItem ==0){
                        //Play All sound loop.
                        mPlayListItem.setPlayAll(true);

                    }else{
                        //Select Single BGM.
                        ArrayList<Music> newList = new ArrayList<>();
                        newList.add(musicList.get(checkedItem - 1));
                        mPlayListItem.setBgm(newList);

                        mPlayListItem.setPlayAll(false);
                    }

                    MyAdapter.notifyDataSetChanged();

                }else if ("com.renravo.sleepapp.SELECTED_DETAIL_SE".equals(intent.getAction())){
                    // Two parallel lists where volume i belongs to item i. SE indices are used
                    // without an offset, so items [2,5] with volumes [40,70] give music 2 at 40
                    // and music 5 at 70.
                    ArrayList<Integer> checkedItems = bundle.getIntegerArrayList("com.renravo.sleepapp.SELECTED_SE_ITEMS");
                    ArrayList<Integer> checkedItemsVolume = bundle.getIntegerArrayList("com.renravo.sleepapp.SELECTED_SE_ITEMS_VOLUME");

                    //SEのMusicListを生成する。
                    MusicList musicList = new MusicList(mContext, SoundType.SE);

                    ArrayList<Music> newList = new ArrayList<>();
                    for (int i = 0;i <checkedItems.size();i++){
                        newList.add(musicList.get(checkedItems.get(i).intValue()));
                        newList.get(i).setVolume(checkedItemsVolume.get(i).intValue());
                    }
                    // The whole SE list is replaced. An empty selection stores an empty list
                    // rather than null, so the save step leaves it alone.
                    mPlayListItem.setSe(newList);

                    MyAdapter.notifyDataSetChanged();
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }
}
