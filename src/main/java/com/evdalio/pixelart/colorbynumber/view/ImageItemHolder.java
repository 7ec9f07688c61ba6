package com.evdalio.pixelart.colorbynumber.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * The menu a feed shows under a post's more button: open, share or view the picture's link, or
 * dismiss. Each choice goes to the listener with the position of the post the menu was opened for.
 */
public class ImageItemHolder extends LinearLayout {

    private int position;
    private ImageClickListener listener;

    public ImageItemHolder(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.feeds_bg_menu);
        setElevation(8f);
        LayoutInflater.from(context).inflate(R.layout.view_image_menu, this, true);
        findViewById(R.id.btnOpenLink).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openImageLink(position);
            }
        });
        findViewById(R.id.btnShareLink).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.shareImageLink(position);
            }
        });
        findViewById(R.id.btnViewLink).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.viewImageLink(position);
            }
        });
        findViewById(R.id.btnDismiss).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.dismissAdPrompt(position);
            }
        });
    }

    public void bind(int position, ImageClickListener listener) {
        this.position = position;
        this.listener = listener;
    }

    public int getPosition() {
        return position;
    }

    /**
     * What a feed does with the menu's choices; each gets the post's adapter position.
     */
    public interface ImageClickListener {
        void openImageLink(int position);

        void shareImageLink(int position);

        void viewImageLink(int position);

        void dismissAdPrompt(int position);
    }
}
