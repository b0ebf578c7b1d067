/*
 * Shows device photos in a grid that AdManagerAdapter mixes with native ads under the placement id
 * "native"; each cell is a bare ImageView whose picture Glide loads from the photo's MediaStore
 * content URI. A tap reports the photo to the listener only in single-pick mode.
 */
package com.lanbetec.adapter;

import android.content.ContentUris;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.admanager.AdManagerAdapter;
import com.bumptech.glide.Glide;
import com.lanbetec.PickConfig;
import com.lanbetec.model.Photo;

import java.util.List;

/**
 * The grid's rows: a Photo, or AdManagerAdapter.AdManagerAdapterItem.NativeAdItem for a native ad.
 */
public class ThumbPhotoAdapter extends AdManagerAdapter {

    public interface IItemsListener {
        void itemClick(Object chosenItem);

        void itemSelected(Object chosenItem);

        void itemDeselected(Object chosenItem);

        void itemSingleClicked(Object chosenItem);

        void itemMaxReached(Object chosenItem);

        void itemNumOverflow(Object chosenItem);

        void allSelected();
    }

    private final int columns;
    private final int spacing;
    private final int pickMode;
    private final IItemsListener listener;

    public ThumbPhotoAdapter(List<Object> dataSet, int columns, int spacing, int pickMode, IItemsListener listener,
                             int nativeViewId, int nativeContainerId, long nativeLoadingDuration) {
        // Unlike MyStickersAdapter, the native placement id is fixed to "native" rather than
        // passed in.
        super(dataSet, nativeViewId, nativeContainerId, "native", nativeLoadingDuration);
        this.columns = columns;
        this.spacing = spacing;
        this.pickMode = pickMode;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Padding on every side puts twice spacing between two neighbouring cells.
        image.setPadding(spacing, spacing, spacing, spacing);
        // The height is the parent's width divided by columns, so cells come out square when the
        // columns share the width evenly: a 1080-pixel grid with 3 columns gives cells 360 px
        // tall. The parent must already be laid out, or the height is 0.
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / columns));
        return new RecyclerView.ViewHolder(image) {
        };
    }

    @Override
    public void bind(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Only Photo rows may reach bind, since the cast throws on anything else.
        Photo photo = (Photo) getDataSet().get(position);
        ImageView image = (ImageView) viewHolder.itemView;
        // The picture is found by its MediaStore id, so id 42 gives the external images URI ending
        // in /42.
        Glide.with(image).load(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.getId())).into(image);
        image.setOnClickListener(view -> {
            // In any other pick mode a tap does nothing.
            if (pickMode == PickConfig.MODE_SINGLE_PICK) {
                listener.itemSingleClicked(photo);
            }
        });
    }
}
