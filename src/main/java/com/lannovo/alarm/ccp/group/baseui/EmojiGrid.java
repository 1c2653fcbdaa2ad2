/*
 * A grid page that shows one slice of an emoji set from EmotionUtil's cache, with a delete key
 * appended only on classical pages. initEmojiGrid copies the slice into mItems and installs an
 * adapter that reads mItems. onItemClick maps positions back to the same list, so both agree that
 * any position past the emojis is the delete key. Clicks go to a single listener, which
 * releaseEmojiView clears.
 */
package com.lannovo.alarm.ccp.group.baseui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.group.utils.EmotionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an emoji set. A classical page ends with a delete key.
 */
public class EmojiGrid extends GridView implements AdapterView.OnItemClickListener {

    public interface OnEmojiItemClickListener {
        void onEmojiItemClick(CCPEmoji emoji);

        void onEmojiDelClick();
    }

    /**
     * The set type decides which cached set is read and whether the delete cell exists.
     */
    private final int mPanelType;
    private final List<CCPEmoji> mItems = new ArrayList<CCPEmoji>();
    private OnEmojiItemClickListener mListener;

    public EmojiGrid(Context context, int panelType) {
        super(context);
        mPanelType = panelType;
        setOnItemClickListener(this);
    }

    /** Shows the perPage emojis of page pageIdx in columns columns. */
    public void initEmojiGrid(int perPage, int pageIdx, int pages, int pageNo, int columns, int width) {
        List<CCPEmoji> all = EmotionUtil.getInstace().getEmojiCache(mPanelType);
        mItems.clear();
        // Copies the half-open range from pageIdx*perPage to (pageIdx+1)*perPage. With perPage 20
        // and pageIdx 1 that is items 20 to 39, cut short at the end of the set. A set that was
        // never loaded (null) gives an empty page.
        for (int i = pageIdx * perPage; all != null && i < all.size() && i < (pageIdx + 1) * perPage; i++) {
            mItems.add(all.get(i));
        }
        setNumColumns(columns);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Classical pages get one extra cell for delete, so 20 emojis give 21 cells.
                return mItems.size() + (mPanelType == SelfEmojiPanel.PANEL_TYPE_CLASSICAL ? 1 : 0);
            }

            @Override
            public Object getItem(int position) {
                // The delete cell has no item and returns null.
                return position < mItems.size() ? mItems.get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // The grid reuses views, so every branch below sets the image and a recycled
                    // cell never keeps an old picture.
                    convertView = inflate(getContext(), R.layout.ccp_emoji_item, null);
                }
                ImageView image = (ImageView) convertView.findViewById(R.id.emoji_id);
                if (position >= mItems.size()) {
                    image.setImageResource(R.drawable.emoji_del_selector);
                } else if (mItems.get(position).mResId != 0) {
                    image.setImageResource(mItems.get(position).mResId);
                } else {
                    image.setImageBitmap(BitmapFactory.decodeFile(Constants.Path.EMOJI_CACHE + mItems.get(position).mEmojiFileName));
                }
                return convertView;
            }
        });
    }

    public void setOnEmojiItemClickListener(OnEmojiItemClickListener listener) {
        mListener = listener;
    }

    public void releaseEmojiView() {
        setAdapter(null);
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener == null) {
            return;
        }
        // Uses the same split as the adapter: positions past the emojis are the delete cell.
        if (position < mItems.size()) {
            mListener.onEmojiItemClick(mItems.get(position));
        } else {
            mListener.onEmojiDelClick();
        }
    }
}
