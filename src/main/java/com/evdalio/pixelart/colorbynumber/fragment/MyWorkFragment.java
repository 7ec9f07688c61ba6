/*
 * Shows the user's saved pictures in a two-column staggered grid. onCreateView inflates the grid
 * and keeps the RecyclerView, and onResume then fills it from GreenDaoUtils.queryUserPage through
 * an OfflineAdapter, so the view must exist before the first resume.
 */
package com.evdalio.pixelart.colorbynumber.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdalio.pixelart.colorbynumber.adapter.OfflineAdapter;
import com.evdalio.pixelart.colorbynumber.databaseAPI.dao.GreenDaoUtils;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * The My Work tab: the pictures this user has coloured, newest first, read again on every
 * resume so a picture finished in the editor shows on return.
 */
public class MyWorkFragment extends Fragment {
    RecyclerView recyclerView;

    /**
     * Takes no arguments, so the fragment needs no Bundle.
     */
    public static MyWorkFragment newInstance() {
        return new MyWorkFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh adapter replaces the old one on every resume, so the grid reflects pictures
        // saved while another screen was open.
        recyclerView.setAdapter(new OfflineAdapter(getActivity(), GreenDaoUtils.queryUserPage()));
    }
}
