/*
 * Gives launcher screens a shared drawer. A subclass passes its DrawerLayout and NavigationView to
 * setupNavigationHeader, which fills the header from AppPreferences and routes menu taps to other
 * screens, closing the drawer before each one starts.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * Base of the launcher: fills the drawer's header with the user's name and avatar and makes its
 * menu open the screens that only the drawer reaches.
 */
public class BaseDrawerActivity extends AppCompatActivity {

    protected void setupNavigationHeader(final DrawerLayout drawerLayout, NavigationView navigationView) {
        View header = navigationView.getHeaderView(0);
        TextView name = (TextView) header.findViewById(R.id.nav_header_name);
        CircleImageView avatar = (CircleImageView) header.findViewById(R.id.nav_header_avatar);
        name.setText(AppPreferences.getInstance().getUserName());
        String avatarUrl = AppPreferences.getInstance().getAvatar();
        // An empty stored avatar leaves the header image as it is instead of loading it; otherwise
        // the placeholder shows until the download finishes.
        if (!avatarUrl.isEmpty()) {
            Picasso.with(this).load(avatarUrl).placeholder(R.drawable.test).into(avatar);
        }

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Closing first means the drawer is already shut when the user comes back.
                drawerLayout.closeDrawer(GravityCompat.START);
                switch (item.getItemId()) {
                    case R.id.nav_feed:
                        startActivity(new Intent(BaseDrawerActivity.this, ImageBookActivity.class));
                        break;
                    case R.id.nav_following:
                        startActivity(new Intent(BaseDrawerActivity.this, ImageBookActivity2.class));
                        break;
                    case R.id.nav_new_images:
                        startActivity(new Intent(BaseDrawerActivity.this, NewImageActivity.class));
                        break;
                    case R.id.nav_top_users:
                        startActivity(new Intent(BaseDrawerActivity.this, TopUserActivity.class));
                        break;
                    case R.id.nav_profile:
                        // The profile screen takes a two-value start location, and a new array
                        // passes 0 for both; the id and name are the current user's, from
                        // AppPreferences.
                        UserProfileActivity.launch(new int[2], BaseDrawerActivity.this,
                                AppPreferences.getInstance().getUserId(), AppPreferences.getInstance().getUserName());
                        break;
                    case R.id.nav_shop:
                        startActivity(new Intent(BaseDrawerActivity.this, ShopingActivity.class));
                        break;
                }
                // False keeps the tapped item from showing as selected, since every choice opens
                // another screen; ids not listed here only close the drawer.
                return false;
            }
        });
    }
}
