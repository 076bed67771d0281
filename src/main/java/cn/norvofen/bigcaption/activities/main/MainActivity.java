/*
 * Hosts the main screen: a ViewPager of home, works and personal fragments bound to a TabLayout,
 * with tab colours and permission prompts changing per selected page. onCreate makes the status
 * bar transparent, builds the tabs and starts an asynchronous server maintenance check. On a fresh
 * start rather than a restore, it also refreshes splash data and registers the font directory.
 * Results from other activities are routed to the works fragment, mostly deferred until the next
 * resume. DeleteFileEvent posts on EventBus trigger a server-side file deletion while the activity
 * is registered, between onCreate and onDestroy.
 */
package cn.norvofen.bigcaption.activities.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.viewpager.widget.ViewPager;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.splash.SplashManager;
import cn.norvofen.bigcaption.adapters.PageAdapter;
import cn.norvofen.bigcaption.api.NorvoFenApiCaptionAdminClient;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.event.DeleteFileEvent;
import cn.norvofen.bigcaption.extendview.CommonDialog;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Bundle key written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String ARG_ACTIVITY_RESTORED = "ACTIVITY_RESTORED";

    private TabLayout tabLayout;
    private HomePageFragment homeFragment;
    private WorksFragment worksFragment;
    private PersonalFragment mineFragment;
    private ViewPager viewPager;
    private PageAdapter pagerAdapter;
    private ArrayList<Fragment> fragments;

    /**
     * True only when onCreate received a saved bundle carrying ARG_ACTIVITY_RESTORED set to true.
     */
    private boolean activityRestored = false;

    /**
     * Static accessors into a given instance; each returns null until initTabs has run on that
     * instance.
     */
    public static TabLayout getTabLayout(MainActivity mainActivity) {
        return mainActivity.tabLayout;
    }

    public static WorksFragment getWorksFragment(MainActivity mainActivity) {
        return mainActivity.worksFragment;
    }

    public static HomePageFragment getHomeFragment(MainActivity mainActivity) {
        return mainActivity.homeFragment;
    }

    public static PersonalFragment getMineFragment(MainActivity mainActivity) {
        return mainActivity.mineFragment;
    }

    public static ViewPager getViewPager(MainActivity mainActivity) {
        return mainActivity.viewPager;
    }

    public static PageAdapter getPagerAdapter(MainActivity mainActivity) {
        return mainActivity.pagerAdapter;
    }

    /**
     * 检查服务器维护情况
     */
    private void checkServerMaintenance() {
        NorvoFenApiCaptionAdminClient captionAdminClient = new NorvoFenApiCaptionAdminClient(this);
        // enqueue runs the call asynchronously; network failures are only logged and the screen
        // stays usable.
        captionAdminClient.checkServerMaintaining().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure: ", t);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        // string() reads and consumes the OkHttp body, so it can be read only this
                        // once.
                        JSONObject resObject = new JSONObject(response.body().string());
                        // Only code -1004 shows the notice, using the text in data as its content.
                        // Any other code leaves the screen untouched, and an unparsable body only
                        // prints its exception.
                        if (resObject.optInt("code") == -1004) {
                            String content = resObject.optString("data");
                            CommonDialog dialog = new CommonDialog(MainActivity.this, R.layout.dialog_common);
                            dialog.setContent(content);
                            dialog.setRightText(R.string.i_know);
                            dialog.hideLeftButton();
                            // Acknowledging the notice closes the main activity, while the delete
                            // button below only dismisses the dialog.
                            dialog.setRightOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    MainActivity.this.finish();
                                }
                            });
                            dialog.setDeleteOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showSplashIfStale() {
        // 3600000 ms is one hour. With the last fetch at time T, a launch at T + 3600001 ms
        // fetches a new splash list; anything earlier calls updateNextSplash instead.
        if (System.currentTimeMillis() > AppPreferences.getInstance(this).getLastGetSplashTime() + 3600000) {
            SplashManager.getInstance().fetchSplashList(this);
        }else{
            SplashManager.getInstance().updateNextSplash(this);
        }
    }

    private void initTabs() {
        final int[] iconListNotSelect = new int[]{
                R.drawable.icon_tab_homepage,
                R.drawable.icon_tab_works,
                R.drawable.icon_tab_personal
        };

        final String[] titles = new String[]{
                getString(R.string.homepage),
                getString(R.string.work),
                getString(R.string.mine)
        };

        homeFragment = new HomePageFragment();
        worksFragment = new WorksFragment();
        mineFragment = new PersonalFragment();
        // List order fixes the page indices: 0 home, 1 works, 2 personal. The tab switch below and
        // getTabAt(1) in onActivityResult rely on this order.
        fragments = new ArrayList<Fragment>() {{
            add(getHomeFragment(MainActivity.this));
            add(getWorksFragment(MainActivity.this));
            add(getMineFragment(MainActivity.this));
        }};

        tabLayout = findViewById(R.id.tablayout_main);
        viewPager = findViewById(R.id.viewpager_main);

        pagerAdapter = new PageAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setTabRippleColor(null);
        // setupWithViewPager creates one tab per adapter page, so getTabAt in the loop below works
        // only after this call.
        tabLayout.setupWithViewPager(viewPager, true);

        // The bound of 3 matches the three pages and the icon and title arrays; changing one
        // without the others breaks the indexing.
        for (int i = 0; i < 3; i++) {
            tabLayout.getTabAt(i).setCustomView(R.layout.item_home_tab);
            tabLayout.getTabAt(i).setIcon(iconListNotSelect[i]);
            tabLayout.getTabAt(i).setText(titles[i]);
        }

        View divider = findViewById(R.id.view_tab_divider);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Home gets a black tab bar and divider; works and personal share the background
                // colour with a gray divider.
                switch (tab.getPosition()){
                    case 0:
                        // setup ui for home tab
                        WindowUtils.ignoreIfEmpty("clickHome");
                        getTabLayout(MainActivity.this).setBackgroundColor(
                                getResources().getColor(R.color.colorHomeTabBlack)
                        );
                        divider.setBackgroundColor(
                                getResources().getColor(R.color.colorHomeTabBlack)
                        );
                        break;
                    case 1:
                        // setup ui for works tab
                        WindowUtils.ignoreIfEmpty("clickProduction");
                        // Selecting the works tab shows the storage explanation dialog when
                        // storage access is not yet held.
                        getWorksFragment(MainActivity.this).requestPermissionIfNotGrant();
                        getTabLayout(MainActivity.this).setBackgroundColor(
                                getResources().getColor(R.color.colorBackground)
                        );
                        divider.setBackgroundColor(
                                getResources().getColor(R.color.colorDividerLineGray)
                        );
                        // With three pages, a limit of 2 keeps every page attached whichever one
                        // is current.
                        getViewPager(MainActivity.this).setOffscreenPageLimit(2);
                        break;
                    case 2:
                        // setup ui for mine tab
                        WindowUtils.ignoreIfEmpty("clickMine");
                        getTabLayout(MainActivity.this).setBackgroundColor(
                                getResources().getColor(R.color.colorBackground)
                        );
                        divider.setBackgroundColor(
                                getResources().getColor(R.color.colorDividerLineGray)
                        );
                        getViewPager(MainActivity.this).setOffscreenPageLimit(2);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getPosition();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
                // Position plus the fraction gives a continuous page coordinate; for example, 1.5
                // is halfway between works and personal.
                float totalOffset = position + v;
                // raise the offscreen page limit once the scroll passes page 2
                if (totalOffset > 2){
                    viewPager.setOffscreenPageLimit(2);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Marks the fragment of the newly shown page as visible to the user.
                pagerAdapter.getItem(position).setUserVisibleHint(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * ASYNC mode makes EventBus call this on a background thread, so the blocking execute() does
     * not run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDeleteFileEvent(DeleteFileEvent event){
        long fileId = event.getFileId();
        // Ids of zero or below are ignored; the response is not inspected and I/O errors are only
        // printed.
        if (fileId > 0){
            try {
                NorvoFenApiClient.getInstance()
                        .deleteFile(AppPreferences.getInstance(getApplicationContext()).getUserToken(), fileId)
                        .execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void registerFonts() throws IOException {
        // Fonts are looked up in the font folder under the app's internal files directory.
        String appFontPath = getFilesDir().getAbsolutePath() + "/font";

        try {
            FFmpegKitConfig.setFontDirectory(this, appFontPath, null);
        }catch(UnsatisfiedLinkError unsatisfiedLinkError){
            unsatisfiedLinkError.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 删除成功后进行作品界面的刷新
        if (requestCode == 999){
            if (resultCode == RESULT_OK){
                worksFragment.onDeleteFile();
            }
        } else {
            // Other results arrive before onResume, so tab switching waits for the next ON_RESUME.
            // The observer removes itself after one run. Each result adds its own observer, even
            // for request codes that match nothing below.
            getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void onResume() {
                    if (getTabLayout(MainActivity.this) != null) {
                        TabLayout.Tab worksTab = getTabLayout(MainActivity.this).getTabAt(1);
                        if (worksTab != null) {
                            if (getWorksFragment(MainActivity.this) != null) {
                                // Codes 2, 3 and 11 with RESULT_OK select the works tab. Code 3
                                // also moves to the finished sub-page; code 11 moves to the clip
                                // sub-page and reloads it.
                                if (requestCode == 2) {
                                    if (resultCode == RESULT_OK) {
                                        worksTab.select();
                                    }
                                }else if (requestCode == 3) {
                                    if (resultCode == RESULT_OK) {
                                        worksTab.select();
                                        getWorksFragment(MainActivity.this).newProductCreated();
                                    }
                                }else if (requestCode == 11){
                                    if (resultCode == RESULT_OK) {
                                        worksTab.select();
                                        getWorksFragment(MainActivity.this).newClipOrderCreate();
                                    }
                                }
                            }

                        }
                    }
                    getLifecycle().removeObserver(this);
                }
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // LAYOUT_STABLE plus LAYOUT_FULLSCREEN lets content draw under the status bar, which is
        // made transparent next.
        int options = getWindow().getDecorView().getSystemUiVisibility();
        options |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        options |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(options);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Re-read the current flags before clearing LIGHT_STATUS_BAR, so the status bar icons are
        // drawn light over dark content.
        options = getWindow().getDecorView().getSystemUiVisibility();
        options &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(options);

        // initTabs must run before onResume, which reads pagerAdapter and viewPager.
        initTabs();
        checkServerMaintenance();

        // A non-null bundle means the activity is being recreated; splash refresh and font
        // registration run only on a fresh start.
        if (savedInstanceState != null) {
            Log.e(TAG, "[MainActivity] restored from kill");
            activityRestored = savedInstanceState.getBoolean(ARG_ACTIVITY_RESTORED, false);
        } else {
            showSplashIfStale();
            try {
                registerFonts();
            } catch (IOException e) {
                Log.e(TAG, "Font registration failed.", e);
            }
        }
        resetPermissionFlags();
        setCanResume(false);

        // Storage permissions are passed to setPermissionState only when AppUtils does not allow
        // the app path.
        if (AppUtils.isPathAllowed(Application.appPath)){
            setPermissionState(false, false, null);
        }else{
            setPermissionState(true, false, AppUtils.storagePermissions);
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration at the end of onCreate, so a destroyed activity receives no
        // further events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-marks the current page as visible each time the activity returns to the foreground.
        pagerAdapter.getItem(viewPager.getCurrentItem()).setUserVisibleHint(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Any saved state therefore carries true, which onCreate copies into activityRestored on
        // recreation.
        outState.putBoolean(ARG_ACTIVITY_RESTORED, true);
        super.onSaveInstanceState(outState);
    }

}
