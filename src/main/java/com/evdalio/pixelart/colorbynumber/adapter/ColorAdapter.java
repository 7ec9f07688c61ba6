/*
 * Shows a palette strip in a RecyclerView, one swatch per entry of the colors list, numbered from
 * 1. Each color also has a finished flag and a flag for whether its finish animation has already
 * played. Binding reads selectedPosition, highlightPosition and the finished list to choose the
 * selected ring, the convert icon and the finish badge. Callers change those through the setters
 * or getFinished, then notify the adapter so it redraws. A swatch tap goes out through the select
 * listener and a convert-icon tap through the click listener; the adapter never changes its own
 * selection.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdalio.pixelart.colorbynumber.callback.OnActionListener;
import com.evdalio.pixelart.colorbynumber.callback.OnBoundsChangedListener;
import com.evdalio.pixelart.colorbynumber.callback.OnColorSelectedListener;
import com.evdalio.pixelart.colorbynumber.view.CustomImageView;

import java.util.ArrayList;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
    private ArrayList<Integer> colors;
    /**
     * Kept parallel to colors: index i holds the state of colors.get(i), and the constructor fills
     * it with false for each color.
     */
    private ArrayList<Boolean> finished;
    /**
     * True once the finish animation has run for that color, so a rebind does not replay it.
     */
    private ArrayList<Boolean> animated;
    private OnColorSelectedListener selectListener;
    private OnBoundsChangedListener finishListener;
    /**
     * The swatch at this position is drawn as clicked on bind unless that color is finished; it
     * starts at the first color.
     */
    private int selectedPosition = 0;
    /**
     * -1 matches no position, so no convert icon shows until a caller sets one.
     */
    private int highlightPosition = -1;
    private OnActionListener clickListener;
    private Animation animation;

    public ColorAdapter(ArrayList<Integer> colors) {
        this.colors = colors;
        finished = new ArrayList<>();
        animated = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++) {
            finished.add(false);
            animated.add(false);
        }
    }

    public void setClickListener(OnActionListener listener) {
        this.clickListener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setSelectListener(OnColorSelectedListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_color, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, final int position) {
        if (position < colors.size()) {
            holder.colorView.setColor(colors.get(position));
            // Numbers are 1-based: position 2 shows and reports count 3.
            holder.colorView.setCount(position + 1);
            holder.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectListener != null)
                        selectListener.onColorSelected(0, position, colors.get(position), holder.colorView.getCount());
                }
            });
            if (position == highlightPosition) {
                holder.convertIcon.setVisibility(View.VISIBLE);
            } else {
                holder.convertIcon.setVisibility(View.GONE);
            }
            // A finished color never shows as selected, even when it sits at selectedPosition.
            if (position == selectedPosition && !finished.get(position))
                holder.colorView.setClick(true);
            else
                holder.colorView.setClick(false);

            if (finished.get(position)) {
                holder.newFinishIcon.setVisibility(View.VISIBLE);
                holder.colorView.setFinish(true);
                // the finish animation plays only once per finished color
                if (animation != null && animated.get(position) != true) {
                    animated.set(position, true);
                    holder.colorLayout.startAnimation(animation);

                }
            } else {
                // Clearing the flag lets the animation run again if this color is later marked
                // finished again.
                animated.set(position, false);
                holder.newFinishIcon.setVisibility(View.GONE);
                holder.colorView.setFinish(false);
            }

            // A new listener is made on each bind; it only forwards the tap when clickListener is
            // set.
            holder.convertIcon.setOnClickListener(new ConvertClickListener());
        } else {
            holder.colorView.setColor(Color.GRAY);
            holder.finishIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the list itself rather than a copy, so a caller that sets an entry to true gets a
     * finish badge on the next bind of that position.
     */
    public ArrayList<Boolean> getFinished() {
        return finished;
    }

    public void setHighlightPosition(int highlightPosition) {
        this.highlightPosition = highlightPosition;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {
        CustomImageView colorView;
        ImageView finishIcon, convertIcon, newFinishIcon;
        RelativeLayout colorLayout;

        public ColorViewHolder(View view) {
            super(view);
            colorView = (CustomImageView) view.findViewById(R.id.color_iv);
            finishIcon = (ImageView) view.findViewById(R.id.color_finish_iv);
            convertIcon = (ImageView) view.findViewById(R.id.convert_color_iv);
            colorLayout = (RelativeLayout) view.findViewById(R.id.color_rl);
            newFinishIcon = (ImageView) view.findViewById(R.id.new_color_finish_iv);
        }
    }

    class ConvertClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onAction();
        }
    }

    public void setFinishListener(OnBoundsChangedListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Returns -1 while no highlight has been set.
     */
    public int getHighlightPosition() {
        return highlightPosition;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }
}
