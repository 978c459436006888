/*
 * Adapts a list of rows for editing one playlist, where each row's item type string picks its
 * label, its current value and what a tap does. getView inflates one of two row layouts by layout
 * type, then fills the row from the shared PlayListItem and attaches listeners that open a title
 * dialog, a play-time list with a time picker, or BGM or SE selector dialogs, or that drive a
 * volume seek bar. Each edit is written straight into that PlayListItem and echoed in the row's
 * value text, so the caller sees the changes on the same object it passed in.
 */
package com.renravo.sweetsleep.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.controller.BGMPlayer;
import com.renravo.sweetsleep.controller.MusicList;
import com.renravo.sweetsleep.controller.PlayTime;
import com.renravo.sweetsleep.dialog.DialogBGMSelector;
import com.renravo.sweetsleep.dialog.DialogSESelector;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.model.PlayList_ListViewItem;
import com.renravo.sweetsleep.model.SoundType;

import java.util.ArrayList;

public class PlayListDetailAdapter extends BaseAdapter {
    /**
     * Row descriptors, held by reference from the constructor, so changes the caller makes to this
     * list show up only after the list view redraws.
     */
    ArrayList<PlayList_ListViewItem> arSrc;
    Context mContext;
    LayoutInflater mInflater;
    /**
     * The playlist being edited; every row's listeners write into this one object rather than into
     * the row descriptors.
     */
    PlayListItem mPlayListItem;
    /**
     * Passed as the starting time of the custom play-time picker, though updateTime later moves
     * that picker to 1:30 before it is shown.
     */
    private int mHour;
    private int mMinute;

    public PlayListDetailAdapter(Context context, ArrayList<PlayList_ListViewItem> arItem, PlayListItem playListItem) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arSrc = arItem;
        mContext = context;
        mPlayListItem = playListItem;
    }

    public int getCount() {
        return arSrc.size();
    }

    public PlayList_ListViewItem getItem(int position) {
        return arSrc.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        // The layout type is both the view type for recycling and the switch key in getView, and
        // BaseAdapter expects it to fall in 0..getViewTypeCount()-1, here 0 or 1.
        return arSrc.get(position).getLayoutType();
    }

    /**
     * The item type string, unlike the layout type, decides which label, value and listener a row
     * gets.
     */
    public String getItemType(int position) {
        return arSrc.get(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of layout types used in getView, so the list only hands back a
        // recycled view of the same layout for a position.
        return 2;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled view already has the right layout for this type, so only a fresh row is
        // inflated; the text and listeners below are set on every call because a recycled view
        // still carries those of its last row.
        if (convertView == null) {

            int res = 0;
            final int type = getItemViewType(position);

            // 0: play time layout, 1: volume layout
            switch (type) {
                case 0:
                    res = R.layout.play_list_detail_play_time;
                    break;
                case 1:
                    res = R.layout.play_list_detail_music_volume;
                    break;
                default:
                    res = type;
                    break;
            }

            convertView = mInflater.inflate(res, parent, false);
        }

        final int type = getItemViewType(position);
        final String itemType = getItemType(position);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.Title_TextView);
        // Final so the dialog callbacks below can update this exact row's value text after the
        // user picks something.
        final TextView tvSelectedItem = (TextView) convertView.findViewById(R.id.selectedPlayTime_TextView);
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        switch (itemType) {
            case "SET_TITLE":
                tvTitle.setText(R.string.txt_playlist_title);
                tvSelectedItem.setText(mPlayListItem.getTitle());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle(R.string.txt_playlist_title);
                        final EditText name = new EditText(mContext);
                        alert.setView(name);

                        // The field starts with the title shown in the row, and selectAll lets
                        // typing replace it in one step.
                        name.setText(tvSelectedItem.getText());
                        name.requestFocus();
                        name.setSingleLine(true);
                        int maxLength = 25;    // declare your desired length
                        // Caps titles at 25 characters while the user types, so no check is needed
                        // when the title is saved.
                        name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
                        name.selectAll();

                        alert.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String title = name.getText().toString();

                                mPlayListItem.setTitle(title);

                                tvSelectedItem.setText(title);

                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The keyboard was forced open after show(), so it is hidden here
                                // once the new title has been stored.
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        });

                        alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel() rather than dismiss() fires the OnCancelListener below,
                                // which hides the keyboard for the Cancel button as well as for
                                // back presses.
                                dialog.cancel();
                            }
                        });

                        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        });

                        alert.show();

                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the keyboard up after the dialog is shown, since the EditText got
                        // focus before the dialog window existed.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                });
                break;

            case "SELECT_PLAY_TIME":
                tvTitle.setText(R.string.activity_setting_title_playtime);
                tvSelectedItem.setText(R.string.activity_setting_summary_playtime);

                // Keys and values come back as parallel arrays, so a tapped index in the dialog
                // indexes both.
                PlayTime playTime = new PlayTime(mContext);

                final Integer[] arrPlayTimeKeys = playTime.getPlayTimeKeys();
                final CharSequence[] arrPlayTimeValues = playTime.getPlayTimeValues();

                if (mPlayListItem != null) {
                    String title;

                    // A stored play time text of "0" stands for endless playback and shows the
                    // loop label; any other value shows as minutes, so "30" becomes "30" plus the
                    // minute label.
                    if ("0".equals(mPlayListItem.getPlayTimeText())) {
                        title = mContext.getResources().getString(R.string.activity_loop_playBack);
                    } else {
                        title = mPlayListItem.getPlayTimeText() + mContext.getResources().getString(R.string.activity_minute);
                    }
                    tvSelectedItem.setText(title);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.activity_setting_title_playtime)
                                .setItems(arrPlayTimeValues, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // a key of -1 means the user picks a custom time
                                        if (arrPlayTimeKeys[which] != -1) {
                                            CharSequence text = arrPlayTimeValues[which];
                                            tvSelectedItem.setText(text);

                                            mPlayListItem.setPlayTime(arrPlayTimeKeys[which]);
                                        } else {
                                            // Closes the preset list before the time picker opens,
                                            // since the list is not cancelable by touching
                                            // outside.
                                            dialog.cancel();

                                            TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                                                @Override
                                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                                    String title;
                                                    int playTime = 0;

                                                    // The custom time is kept in seconds, so 1 hour 30
                                                    // minutes gives 3600 + 1800 = 5400.
                                                    playTime += (hourOfDay * 3600) + (minute * 60);

                                                    // With hours the label reads, for 1:30, "1" plus the
                                                    // hour label, a space, then "30" plus the minute
                                                    // label; under one hour only the minutes appear, so
                                                    // 0:45 reads "45" plus the minute label.
                                                    if (hourOfDay > 0) {
                                                        title = Integer.toString(hourOfDay) + mContext.getResources().getString(R.string.label_hour) + " " + Integer.toString(minute) + mContext.getResources().getString(R.string.label_minute);
                                                    }
                                                    else {
                                                        title = Integer.toString(minute) + mContext.getResources().getString(R.string.label_minute);
                                                    }

                                                    tvSelectedItem.setText(title);
                                                    mPlayListItem.setPlayTime(playTime);
                                                }
                                            }, mHour, mMinute, true);
                                            timePickerDialog.setTitle(R.string.activity_setting_title_pick_playtime);
                                            // Sets the picker to 1:30, replacing the mHour and
                                            // mMinute passed to the constructor, so the dialog
                                            // opens there.
                                            timePickerDialog.updateTime(1,30);
                                            timePickerDialog.show();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .setCancelable(false)
                                .show();
                    }
                });

                break;

            case "SELECT_BGM":
                tvTitle.setText(R.string.activity_setting_item_title_bgm);
                tvSelectedItem.setText(R.string.activity_setting_item_summary_bgm);

                if (mPlayListItem != null) {

                    // Play-all overrides any chosen track in the label, and the generic summary
                    // set just above stays only when there is no playlist item.
                    if (mPlayListItem.isPlayAll())
                        tvSelectedItem.setText(R.string.activity_text_playAll);
                    else
                        tvSelectedItem.setText(mPlayListItem.getBgmTitle());
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    int select = 0;

                    @Override
                    public void onClick(View v) {

                        MusicList musicList = new MusicList(mContext, SoundType.BGM);
                        musicList.getTitles();

                        BGMPlayer bgmPlayer = new BGMPlayer(mContext);
                        bgmPlayer.setMusicList(musicList.getAll());
                        bgmPlayer.initPlayer();


                        if (mPlayListItem != null) {
                            int selectedPosition = 0;

                            // The selector starts on position 0 in play-all mode, otherwise on the
                            // sequence number of the first chosen BGM; with an empty or null BGM
                            // list it also falls back to 0.
                            if (mPlayListItem.isPlayAll()) {
                                selectedPosition = 0;
                            }
                            else if (mPlayListItem.getBgm() != null) {
                                if (mPlayListItem.getBgm().size() > 0) {
                                    selectedPosition = mPlayListItem.getBgm().get(0).getSeq();
                                }
                            }

                            // Casting mContext to Activity means this adapter must be built with
                            // an Activity context, or the tap throws a ClassCastException.
                            DialogBGMSelector dialog = new DialogBGMSelector(mContext, selectedPosition, (Activity) mContext, true);
                        }
                    }
                });
                break;

            case "SELECT_SE":
                tvTitle.setText(R.string.activity_setting_item_title_se);
                tvSelectedItem.setText(R.string.activity_setting_item_summary_se);

                if (mPlayListItem != null) {
                    // The row keeps the generic SE summary unless at least one sound effect is
                    // chosen.
                    if (mPlayListItem.getSe().size() > 0) {
                        tvSelectedItem.setText(mPlayListItem.getSeTitle());
                    }
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    boolean[] select = null;

                    public int getCheckedCount() {
                        int checkCount = 0;

                        for (int i = 0 ; i < select.length ; i++) {
                            if (select[i]) {
                                checkCount++;
                            }
                        }
                        return checkCount;
                    }

                    @Override
                    public void onClick(View v) {

                        ArrayList<Integer> selectedPosition = new ArrayList<>();
                        if (mPlayListItem != null) {
                            if (mPlayListItem.getSe() != null) {
                                int length = mPlayListItem.getSe().size();
                                for (int i = 0; i < length; i++) {
                                    // Gathers the sequence number of each chosen SE so the
                                    // selector can pre-check those entries.
                                    selectedPosition.add(mPlayListItem.getSe().get(i).getSeq());
                                }
                                // The playlist item itself is handed over, so the selector can
                                // write the new SE choice into the same object this adapter shows.
                                DialogSESelector dialog = new DialogSESelector(mContext, (Activity) mContext, selectedPosition, mPlayListItem, true);
                            }
                        }
                    }
                });
                break;

            case "SET_BGM_VOLUME":
                tvTitle.setText(R.string.activity_setting_item_title_bgm_volume);
                final SeekBar seekBarVolume = (SeekBar) convertView.findViewById(R.id.volume_SeekBar);
                // The bar's range is the device's music stream volume range, so the stored volume
                // is a stream volume step, not a percentage.
                seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Writes each change at once, whether from a drag or from setProgress
                        // below.
                        mPlayListItem.setBgmVolume(progress);
                    }
                });

                if (mPlayListItem != null) {
                    // The listener and maximum are set first, so setProgress clamps the stored
                    // volume to the stream range and a clamped value, say 20 cut to a maximum of
                    // 15, is written back into the item.
                    seekBarVolume.setProgress(mPlayListItem.getBgmVolume());
                }
                break;
        }

        return convertView;
    }

}
