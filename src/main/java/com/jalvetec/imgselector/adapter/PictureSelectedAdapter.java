/*
 * Displays the currently selected media as thumbnails, each with a close button, backed by the
 * list given to the constructor. Binding loads each item's path through Glide into the row's image
 * view. A tap on close only reports that item to the registered OnCheckedChangeListener; the row
 * disappears once removeSelectedImage drops it from the shared list and refreshes every row.
 */
package com.jalvetec.imgselector.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jalvetec.imgselector.R;
import com.jalvetec.imgselector.entity.LocalMedia;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.List;

public class PictureSelectedAdapter extends RecyclerView.Adapter<PictureSelectedAdapter.SelectedViewHolder> {

    private List<LocalMedia> selectImages;
    private OnCheckedChangeListener listener;

    /**
     * The list is kept by reference, not copied, so edits made elsewhere show here only after the
     * adapter is notified.
     */
    public PictureSelectedAdapter(List<LocalMedia> selectImages) {
        this.selectImages = selectImages;
    }

    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_image, parent, false);
        return new SelectedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedViewHolder holder, int position) {
        // The position indexes straight into the shared list, so it must hold at least position+1
        // items when this row is bound.
        LocalMedia image = selectImages.get(position);
        String path = image.getPath();

        RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.ALL);
        options.centerCrop();
        options.format(DecodeFormat.PREFER_ARGB_8888);
        options.placeholder(R.drawable.image_placeholder);

        // Decodes as a bitmap, centre-cropped, showing the placeholder until loading finishes; ALL
        // caches both the source and the transformed result on disk.
        Glide.with(holder.itemView.getContext()).asBitmap().load(path).apply(options).into(holder.image);

        holder.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is read at click time, so one set after binding still receives the
                // tap; with none set, the click is only tracked.
                if (PictureSelectedAdapter.this.listener !=null) {
                    PictureSelectedAdapter.this.listener.onCheckedChange(image);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return selectImages.size();
    }

    public class SelectedViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView btnClose;

        public SelectedViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            btnClose = view.findViewById(R.id.btn_close);
        }

    }

    public void removeSelectedImage(LocalMedia image) {
        // Removes only the first equal element; an absent image leaves the list unchanged, but
        // every row is still rebound.
        selectImages.remove(image);
        notifyDataSetChanged();
    }

    public int getSelectedCount(){
        return selectImages.size();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChange(LocalMedia image);
    }

}
