/*
 * Shows the full image feed in a vertical list. onCreate builds a Retrofit Service and requests
 * every image; on success it stores the list in images and calls setupRecyclerView, which attaches
 * a FeedAdapter and passes scrolls on to AdManager. Pull-to-refresh sends the same request through
 * refreshImages and rebuilds the list. The adapter reports row actions back through the listener
 * methods: they open comment, tag or profile screens, send follow requests, or act on an image's
 * link found in images by adapter position. Several of these also ask the application class for an
 * interstitial ad.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.adapter.FeedAdapter;
import com.evdalio.pixelart.colorbynumber.adapter.ImageItemAnimator;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.model.Image;
import com.evdalio.pixelart.colorbynumber.model.ImageReponse;
import com.evdalio.pixelart.colorbynumber.view.AdManager;
import com.evdalio.pixelart.colorbynumber.view.ImageItemHolder;

import okhttp3.ResponseBody;

import java.util.List;
import java.util.Random;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Main feed activity, shows a list of images and ads.
 */
public class ImageBookActivity extends AppCompatActivity implements FeedAdapter.ActionListener
        , ImageItemHolder.ImageClickListener
{

    /**
     * Intent action that, when it arrives through onNewIntent, scrolls the list to the top and
     * shows a loading row.
     */
    public static final String ACTION_SHOW_LOADING_ITEM = "action_show_loading_item";
    RecyclerView recyclerView;
    CoordinatorLayout coordinatorLayout;
    TextView emptyText;
    SwipeRefreshLayout swipeRefresh;
    Toolbar toolbar;
    Service service;
    /**
     * The current feed, replaced as a whole by each successful response. The link actions index it
     * by the position the adapter reports, so it must be the same list the adapter shows.
     */
    public List<Image> images;

    /**
     * True only when onCreate ran without saved state; onCreateOptionsMenu sets it back to false.
     */
    private boolean firstLaunch;

    /**
     * Extra pixels the layout manager lays out beyond the visible area.
     */
    private static final int EXTRA_LAYOUT_SPACE = 300;
    private static final int PREFETCH_SPACE = 400;

    /**
     * Replaced by every setupRecyclerView call, and null until the first successful response.
     */
    private FeedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imagebook);
        // The views are looked up before any request is sent, because the callbacks below touch
        // swipeRefresh and emptyText.
        toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        emptyText = (TextView) findViewById(R.id.txt_notification);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.content);
        recyclerView = (RecyclerView) findViewById(R.id.rvFeed);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The spinner stays on until the first request's callback turns it off, on success, error
        // status or failure alike.
        swipeRefresh.setRefreshing(true);
        // Asks the application to fetch follows for the user id stored in AppPreferences.
        SandBoxDemoApplication.fetchFollows( AppPreferences.getInstance().getUserId());
        // Retrofit resolves the relative paths declared in Service against this base, which ends
        // in a slash as Retrofit requires.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/colorpixel/public/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(Service.class);
        final Call<ImageReponse> allImage = service.getAllImage();
        // enqueue runs the request off the main thread and, on Android, delivers the callback on
        // the main thread, so views can be changed inside it.
        allImage.enqueue(new Callback<ImageReponse>() {
            @Override
            public void onResponse(Call<ImageReponse> call, Response<ImageReponse> response) {
                swipeRefresh.setRefreshing(false);
                if (response.isSuccessful()) {
                    // images must be replaced before the list is built, because setupRecyclerView
                    // hands this list to the new adapter.
                    images = response.body().getData();

                    setupRecyclerView();
                } else {
                    int statusCode = response.code();
                }

                // The notice shows for any non-2xx status and hides on success, even when the
                // returned list is empty.
                emptyText.setVisibility(response.isSuccessful() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(Call<ImageReponse> call, Throwable t) {
                t.printStackTrace();
                swipeRefresh.setRefreshing(false);

                // A network or parsing failure leaves the spinner off and the notice shown.
                emptyText.setVisibility(View.VISIBLE);
            }
        });
        if (savedInstanceState == null) {
            firstLaunch = true;
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                refreshImages();
            }
        });
        // The shop button sits inside the toolbar layout, so it is looked up through the toolbar.
        ImageView subscriptionButton = (ImageView) toolbar.findViewById(R.id.subscriptioin);
        subscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intentShop = new Intent(ImageBookActivity.this, ShopingActivity.class);
                startActivity(intentShop);
            }
        });
    }


    /**
     * Pull-to-refresh handler. It fetches the whole feed again; on success it replaces images,
     * rebuilds the list and hides the notice. On an error status or a failure it only stops the
     * spinner and shows the notice.
     */
    void refreshImages()
    {
        Call<ImageReponse> call = service.getAllImage();
        call.enqueue(new Callback<ImageReponse>() {
            @Override
            public void onResponse(Call<ImageReponse> call, Response<ImageReponse> response) {
                if (response.isSuccessful()) {
                    images = response.body().getData();
                    adapter= new FeedAdapter(ImageBookActivity.this,images);

                    adapter.updateImages(true);
                    stopRefreshing();
                    setupRecyclerView();
                    emptyText.setVisibility( View.GONE);
                } else {
                    stopRefreshing();
                    emptyText.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(Call<ImageReponse> call, Throwable t) {
                t.printStackTrace();
                swipeRefresh.setRefreshing(false);
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }
    void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }
    /**
     * Creates a fresh layout manager and FeedAdapter over images and attaches them. It runs after
     * each successful load, so every refresh starts the list again from the top. images must
     * already be set.
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return EXTRA_LAYOUT_SPACE;  //load thêm file cho đỡ lag
            }
        };

        recyclerView.setLayoutManager(layoutManager);



        adapter= new FeedAdapter(this,images);

        adapter.setActionListener(this);
        recyclerView.setAdapter(adapter);
        // setOnScrollListener holds a single listener, so repeated setup calls replace it rather
        // than stack it. Every scroll delta is passed on to AdManager.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                AdManager.getInstance().onScrolled(recyclerView, dx, dy);
            }
        });
        recyclerView.setItemAnimator(new ImageItemAnimator());


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_SHOW_LOADING_ITEM.equals(intent.getAction())) {
            scrollToTopAndReload();
        }
    }

    /**
     * Waits 500 ms on a Handler bound to the main thread, then scrolls to row 0 and asks the
     * adapter for its loading row. adapter is set only after a feed response, so this assumes the
     * list is already shown.
     */
    private void scrollToTopAndReload() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(0);
                adapter.showLoadingRow();

            }
        }, 500);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Clears firstLaunch the first time the menu is built; returning true lets the menu show.
        if (firstLaunch)
        {
            firstLaunch = false;
        }
        return true;
    }

    @Override
    public void onMoreClick(View view, int position)
    {
        // position is the adapter row. This activity is handed to AdManager along with the view.
        AdManager.getInstance().toggleMenu(view, position, this);
    }

    @Override
    public void onCommentsClick(View view, Image image)
    {
        final Intent intent = new Intent(this, CommentsActivity.class);
        // Only the on-screen y of the tapped view is sent as the start location, together with the
        // image id under the key image_id.
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        intent.putExtra("image_id",image.getId());
        startActivity(intent);
        // Passing 0, 0 turns off the default window transition.
        overridePendingTransition(0, 0);
    }

    @Override public void onTagClick(View view, Image image)
    {
        if(image.getTag() !=null)
        {
            int[] startingLocation = new int[2];
            view.getLocationOnScreen(startingLocation);
            // Moves x to the horizontal center of the tapped view.
            startingLocation[0] += view.getWidth() / 2;
            ImageByTagActivity.launch(startingLocation, this, image.getTag());
            overridePendingTransition(0, 0);
            // nextInt(50)+1 gives 1 to 50. The 12 multiples of 4 in that range (4, 8, ..., 48)
            // show an ad, a 12 in 50 chance.
            Random rand = new Random();
            int roll = rand.nextInt(50)+1;
            if(roll%4==0)
                SandBoxDemoApplication.showInterstitialAd();
        }
    }
@Override
    public void onProfileClick(View view, Image image)
    {
        int[] startingLocation = new int[2];
        view.getLocationOnScreen(startingLocation);
        startingLocation[0] += view.getWidth() / 2;
        // The profile screen gets the poster's user id and the user name from the image's users
        // object.
        UserProfileActivity.launch(startingLocation, this,image.getUserId(),image.getUsers().getUserName());
        overridePendingTransition(0, 0);
        // roll is 1 to 50. The 10 multiples of 5 show an ad. Of the 16 multiples of 3, the 13 that
        // are not also multiples of 5 show one too. For example, 9 shows an ad, 15 is caught by
        // the first test, and 7 shows none: 23 of 50 rolls in all.
        Random rand = new Random();
        int roll = rand.nextInt(50)+1;
        if(roll%5==0)
            SandBoxDemoApplication.showInterstitialAd();
        else
        if(roll%3==0)
        SandBoxDemoApplication.showInterstitialAd();
    }

    @Override
    public void onFollowChanged(View view, final Image image,final boolean isFollowing)
    {
        String user= AppPreferences.getInstance().getUserId();
       Call<ResponseBody> call = service.followUser( user, image.getUserId());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // rows bound again read the follow state from followedUsers
                SandBoxDemoApplication.fetchFollows(user);
                // A non-2xx answer ends here with no message, after the follow list has already
                // been fetched again.
                if (!response.isSuccessful()) return;
                if(isFollowing){
                    Snackbar.make(coordinatorLayout, "You just follow " + image.getUsername(), Snackbar.LENGTH_SHORT).show();
                }
                else
                    Snackbar.make(coordinatorLayout, "You just unfollow " + image.getUsername(), Snackbar.LENGTH_SHORT).show();

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed call is only logged: no follow refresh and no message.
                t.printStackTrace();
            }
        });

    }

    @Override
    public void openImageLink(int position) {
        AdManager.getInstance().hideMenu();
        SandBoxDemoApplication.showInterstitialAd();
         String url=images.get(position).getLink_image();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        SandBoxDemoApplication.showInterstitialAd();
    }

    @Override
    public void shareImageLink(int position) {
        AdManager.getInstance().hideMenu();

        SandBoxDemoApplication.showInterstitialAd();
        String url=images.get(position).getLink_image();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(i, getString(R.string.feeds_menu_share)));
    }

    @Override
    public void viewImageLink(int position) {
        SandBoxDemoApplication.showInterstitialAd();
        String url=images.get(position).getLink_image();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);

        AdManager.getInstance().hideMenu();
    }

    @Override
    public void dismissAdPrompt(int position) {
        AdManager.getInstance().hideMenu();
    }

    /**
     * Public hook that shows a short Liked! snackbar anchored to the coordinator layout.
     */
    public void showLikedMessage()
    {
        Snackbar.make(coordinatorLayout, "Liked!", Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SandBoxDemoApplication.fetchFollows( AppPreferences.getInstance().getUserId());
    }

    @Override
    public void onBackPressed()
    {
        SandBoxDemoApplication.showInterstitialAd();
        super.onBackPressed();
    }
}
