/*
 * Extends AdManagerAdapter, whose data list mixes native ad rows with stickers; this class only
 * builds and binds the sticker cells and turns a tapped row's adapter position back into the
 * sticker's index for the listener, which must be set through setStickerAdapterInterface before
 * any tap.
 */
package com.elrivik.recylerAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.admanager.AdManagerAdapter;
import com.elrivik.R;

import java.util.List;

/**
 * The sticker grid: each sticker (a raw resource id) in a cell, native ads between them.
 */
public class MyStickersAdapter extends AdManagerAdapter {

    public interface StickerAdapterInterface {
        void onStickerClick(int position);
    }

    private StickerAdapterInterface stickerAdapterInterface;

    public MyStickersAdapter(Context context, List<Object> data, int nativeViewId, int nativeContainerId, String nativePlacementId, long nativeLoadingDuration) {
        super(data, nativeViewId, nativeContainerId, nativePlacementId, nativeLoadingDuration);
    }

    public void setStickerAdapterInterface(StickerAdapterInterface stickerAdapterInterface) {
        this.stickerAdapterInterface = stickerAdapterInterface;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int viewType) {
        // The cell's whole view is an ImageView, as bind casts itemView to one; the anonymous
        // subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.sticker_item, parent, false)) {
        };
    }

    @Override
    public void bind(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ((ImageView) viewHolder.itemView).setImageResource((Integer) getDataSet().get(position));
        // The position is read at tap time, not bind time, so a row that moved since binding still
        // reports the right sticker.
        viewHolder.itemView.setOnClickListener(view -> stickerAdapterInterface.onStickerClick(stickerIndex(viewHolder.getAdapterPosition())));
    }

    /**
     * The index in the stickers list of the data at position: the native rows before it don't count.
     */
    private int stickerIndex(int position) {
        // Each native row before position shifts the index down by one: with data [s0, ad, s1,
        // s2], position 3 has one ad before it and gives index 2.
        int index = position;
        for (Object item : getDataSet().subList(0, position)) {
            if (item instanceof AdManagerAdapterItem.NativeAdItem) {
                index--;
            }
        }
        return index;
    }
}
