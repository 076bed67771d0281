/*
 * Builds the works tab: a nested ViewPager whose two child pages, clip works at index 0 and
 * finished works at index 1, are bound to a TabLayout. The selected tab's title is drawn bold with
 * a pink-to-orange gradient. A separate indicator view slides under the titles as the pages
 * scroll. The host activity calls newClipOrderCreate, newProductCreated, onDeleteFile and
 * requestPermissionIfNotGrant. The first three do nothing until onCreateView has run
 * setUpTabLayout.
 */
package cn.norvofen.bigcaption.activities.main;

import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.adapters.PageAdapter;
import cn.norvofen.bigcaption.activities.main.works.ClipWorksFragment;
import cn.norvofen.bigcaption.activities.main.works.FinishedWorksFragment;
import cn.norvofen.bigcaption.utils.WindowUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class WorksFragment extends BasePermissionFragment {
    public static final String TAG = WorksFragment.class.getSimpleName();

    private View mRootView;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private PageAdapter mFragmentAdapter;
    private ArrayList<Fragment> mFragmentList;

    private FinishedWorksFragment mFinishedWorksFragment;
    private ClipWorksFragment mClipWorksFragment;

    /**
     * Reaches into the TabLayout's views: child 0 is cast to the tab strip and child 1 of each tab
     * view to its title TextView. The gradient spans the measured title width, from pink at the
     * left edge to orange at the right, and repeats beyond it.
     */
    private void addTabTextGradientShader(int position) {
        LinearLayout tabs = (LinearLayout) mTabLayout.getChildAt(0);
        LinearLayout tab = (LinearLayout) tabs.getChildAt(position);
        TextView tabText = (TextView) tab.getChildAt(1);
        tabText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearGradient shader = new LinearGradient(
                0,
                0f,
                tabText.getPaint().measureText(tabText.getText().toString()),
                0f,
                ContextCompat.getColor(getContext(), R.color.colorNorvoFenPink),
                ContextCompat.getColor(getContext(), R.color.colorNorvoFenOrange),
                Shader.TileMode.REPEAT
        );

        tabText.getPaint().setShader(shader);
    }

    /**
     * Undoes addTabTextGradientShader for the tab at position, restoring a plain, regular-weight
     * title.
     */
    private void removeTabTextGradientShader(int position) {
        LinearLayout tabs = (LinearLayout) mTabLayout.getChildAt(0);
        LinearLayout tab = (LinearLayout) tabs.getChildAt(position);
        TextView tabText = (TextView) tab.getChildAt(1);
        tabText.getPaint().setShader(null);
        tabText.setTypeface(Typeface.DEFAULT);
    }

    private void setUpTabLayout() {
        // Uses the full display width, so the indicator math treats the two tabs as each taking
        // half the screen.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int indicatorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.tab_indicator_width);

        final String[] titles = new String[]{
                getString(R.string.text_clip_video),
                getString(R.string.finished_video)
        };

        // Left margin that centres the indicator inside the first half. For example, a 1080 px
        // screen and a 60 px indicator give (540 - 60) / 2 = 240.
        final int offset = ((screenWidth / 2) - indicatorWidth) / 2;

        mFinishedWorksFragment = null;
        mClipWorksFragment = null;
        // After recreation the child FragmentManager already holds restored pages. Those instances
        // are reused, and new ones are created only for pages it lacks.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof FinishedWorksFragment) {
                mFinishedWorksFragment = (FinishedWorksFragment) f;
            } else if (f instanceof ClipWorksFragment) {
                mClipWorksFragment = (ClipWorksFragment) f;
            }
        }
        if (mFinishedWorksFragment == null) {
            mFinishedWorksFragment = new FinishedWorksFragment();
        }
        if (mClipWorksFragment == null) {
            mClipWorksFragment = new ClipWorksFragment();
        }
        mFragmentList = new ArrayList<Fragment>() {
            private static final long serialVersionUID = 8155382389016373012L;

            {
                // This order sets the page indices that the titles array, newClipOrderCreate and
                // newProductCreated depend on.
                add(mClipWorksFragment);
                add(mFinishedWorksFragment);
            }
        };

        final View indicator = mRootView.findViewById(R.id.view_tab_indicator);
        mTabLayout = mRootView.findViewById(R.id.tablayout_works);
        mViewPager = mRootView.findViewById(R.id.viewpager_works);

        mFragmentAdapter = new PageAdapter(getChildFragmentManager(), mFragmentList);
        mViewPager.setAdapter(mFragmentAdapter);

        mTabLayout.setTabRippleColor(null);
        mTabLayout.setupWithViewPager(mViewPager, true);

        // The bound of 2 matches the two pages and the titles array.
        for (int i = 0; i < 2; i++) {
            mTabLayout.getTabAt(i).setText(titles[i]);
        }

        // The listener is added after setup and does not fire for the initial selection, so the
        // first tab gets its gradient here.
        addTabTextGradientShader(0);

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The gradient goes on the new tab here and comes off the old one in
                // onTabUnselected, so only one title is styled at a time.
                addTabTextGradientShader(tab.getPosition());
                switch (tab.getPosition()) {
                    case 0:
                        // 点击作品按钮
                        WindowUtils.ignoreIfEmpty("clickMyProductionTitle");

                        break;
                    case 1:
                        // 点击完成按钮
                        WindowUtils.ignoreIfEmpty("clickFinishProductionTitle");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                removeTabTextGradientShader(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) indicator.getLayoutParams();
                float totalOffset = position + v;
                // Moves the indicator half a screen per page. With the numbers above, an offset of
                // 0 gives 240, 0.5 gives 510 and 1 gives 780.
                params.leftMargin = (int) (totalOffset * screenWidth / titles.length + offset);
                indicator.setLayoutParams(params);

                // raise the offscreen page limit once the scroll passes page 2
                if (totalOffset > 2) {
                    mViewPager.setOffscreenPageLimit(2);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Shows the clip page and reloads its list after a new clip order.
     */
    public void newClipOrderCreate() {
        if (mTabLayout != null) {
            TabLayout.Tab tab = mTabLayout.getTabAt(0);
            tab.select();
            mClipWorksFragment.reloadWorks();
        }

    }

    /**
     * Switches to the finished page after a new product is created.
     */
    public void newProductCreated() {
        if (mTabLayout != null) {
            TabLayout.Tab tab = mTabLayout.getTabAt(1);
            tab.select();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_main_works, container, false);
        setUpTabLayout();
        return mRootView;
    }

    /**
     * Forwards a successful deletion to the finished page.
     */
    public void onDeleteFile() {
        if (mFinishedWorksFragment != null) {
            mFinishedWorksFragment.onDeleteFile();
        }
    }

    /**
     * Shows the explanation dialog only when storage access is missing; the actual request happens
     * when the user presses its right button.
     */
    public void requestPermissionIfNotGrant(){
        if (!checkStoragePermission()) {
            requestStoragePermission();
        }
    }
}
