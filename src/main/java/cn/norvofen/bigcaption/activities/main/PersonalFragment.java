/*
 * Shows the personal page of the main screen: login and logout buttons, the account nickname, the
 * avatar with its VIP badge, and entries that open the tutorial, common questions, about, VIP and
 * settings screens. onCreateView inflates the layout, and initViews binds the views and routes
 * their clicks to onClick. refreshLoginState then redraws the login and VIP parts from
 * AccountManager.userId, stored preferences and VipUtil. That refresh runs after the activity is
 * created, on every resume, and whenever the page becomes visible once its view exists. Logout is
 * confirmed in a dialog and sent to the server by requestLogout; only a success code clears the
 * local session and redraws the page.
 */
package cn.norvofen.bigcaption.activities.main;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.AboutUsActivity;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.activities.settings.SettingsActivity;
import cn.norvofen.bigcaption.activities.webview.CommonQuestionsActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.extendview.CommonDialog;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import com.bumptech.glide.Glide;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own click listener, and onClick tells the sources apart by view id.
 */
public class PersonalFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = PersonalFragment.class.getSimpleName();

    private View rootView;

    private TextView tvAccount;

    private ImageView ivAvatar;

    private ImageView ivVipCorner;

    private ImageView ivVip;

    private TextView tvVip;

    /**
     * Set in onActivityCreated so that setUserVisibleHint, which paging containers can call before
     * onCreateView, does not refresh before rootView and the cached views exist.
     */
    private boolean viewCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_main_personal, container, false);
        // This must run before any refresh, since refreshLoginState and updateVipUI use the fields
        // it fills.
        initViews();
        return rootView;
    }

    /**
     * Shows exactly one of the login and logout buttons, and shows the nickname only when a user
     * id is set. It ends by redrawing the VIP part so that both halves reflect the same state. It
     * returns early when detached, because getActivity() supplies the context for preferences.
     */
    private void refreshLoginState() {
        if (getActivity() == null) {
            return;
        }
        // -1 means no user is logged in
        if (AccountManager.userId == -1L) {
            rootView.findViewById(R.id.tv_personal_logout).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_personal_login).setVisibility(View.VISIBLE);
            tvAccount.setText("");
            tvAccount.setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.tv_personal_logout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tv_personal_login).setVisibility(View.GONE);
            tvAccount.setText(AppPreferences.getInstance(getActivity().getApplicationContext()).getUserNickName());
            tvAccount.setVisibility(View.VISIBLE);
        }
        updateVipUI();
    }

    private void goToLogin() {
        Intent intent = new Intent(getActivity(), OneKeyLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Registers this fragment for clicks on eight views and caches the five views that refreshes
     * change repeatedly. The account text starts hidden until refreshLoginState finds a logged-in
     * user.
     */
    private void initViews() {
        rootView.findViewById(R.id.tv_personal_login).setOnClickListener(this);
        rootView.findViewById(R.id.tv_personal_logout).setOnClickListener(this);
        rootView.findViewById(R.id.cl_personal_tutorial).setOnClickListener(this);
        rootView.findViewById(R.id.cl_personal_common_questions).setOnClickListener(this);
        rootView.findViewById(R.id.cl_personal_about_us).setOnClickListener(this);
        rootView.findViewById(R.id.cl_vip).setOnClickListener(this);
        rootView.findViewById(R.id.iv_settings).setOnClickListener(this);
        rootView.findViewById(R.id.tv_settings).setOnClickListener(this);
        tvAccount = rootView.findViewById(R.id.tv_personal_account);
        tvAccount.setVisibility(View.GONE);
        ivAvatar = rootView.findViewById(R.id.iv_personal_avatar);
        ivVip = rootView.findViewById(R.id.iv_vip);
        tvVip = rootView.findViewById(R.id.tv_vip);
        ivVipCorner = rootView.findViewById(R.id.vip_icon_corner);
    }

    /**
     * Picks one of two looks from VipUtil.isVip(). A VIP gets the VIP circle background, the VIP
     * placeholder, a visible corner badge, the "is VIP" icon and the "my VIP" label. Everyone else
     * gets the common counterparts and the "buy VIP" label. Either way, Glide loads the stored
     * avatar URL into ivAvatar and shows the placeholder while it loads.
     */
    private void updateVipUI() {
        boolean isVip = VipUtil.isVip();
        String avatarUrl = AppPreferences.getInstance(getContext()).getHeadImageUrl();
        if (getActivity() == null) {
            return;
        }
        if (isVip) {
            ivAvatar.setBackgroundResource(R.drawable.shape_circle_vip_radius_57dp);
            Glide.with(getActivity()).load(avatarUrl).placeholder(ContextCompat.getDrawable(getActivity(), R.drawable.vip_head_icon_without_circle_100dp)).into(ivAvatar);
            ivVipCorner.setVisibility(View.VISIBLE);
            ivVip.setImageDrawable(getActivity().getDrawable(R.drawable.person_ico_is_vip));
            tvVip.setText(getActivity().getText(R.string.label_my_vip));
        } else {
            Glide.with(getActivity()).load(avatarUrl).placeholder(ContextCompat.getDrawable(getActivity(), R.drawable.common_head_icon_without_circle_100dp)).into(ivAvatar);
            ivAvatar.setBackgroundResource(R.drawable.shape_circle_common_radius_57dp);
            ivVipCorner.setVisibility(View.GONE);
            ivVip.setImageDrawable(getActivity().getDrawable(R.drawable.person_ico_not_vip));
            tvVip.setText(getActivity().getText(R.string.label_buy_vip));
        }
    }

    /**
     * Sends the stored token to the logout API asynchronously. The callback runs later and may
     * find the fragment detached, so both branches check before touching resources.
     */
    private void requestLogout() {
        if (getActivity() == null) {
            return;
        }

        String sessionId = AppPreferences.getInstance(getActivity().getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().logout(sessionId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getActivity() == null) {
                    return;
                }
                String errorDesc = "";
                if (response.body() != null) {
                    try {
                        // string() reads the whole body once. An IOException from reading and a
                        // JSONException from parsing both end in the same generic failure toast.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // A body without "code" defaults to -1 and so counts as a failure, showing
                        // its "message" (or an empty toast when that is missing too).
                        final int code = jsonObject.optInt("code", -1);
                        String message = jsonObject.optString("message", "");
                        // Only code 0 is success. The local session is cleared first, so the
                        // following refreshLoginState sees the logged-out state and shows the
                        // login button.
                        if (code == 0) {
                            AccountManager.getInstance().clearLocalSession(getActivity().getApplicationContext());
                            onLogoutSuccess(PersonalFragment.this);
                        } else {
                            errorDesc = message;
                            // The application context keeps the toast independent of the
                            // fragment's activity.
                            Toast.makeText(Application.appContext, errorDesc, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Application.appContext, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Retrofit leaves body() null for non-2xx responses, so server errors land
                    // here.
                    Toast.makeText(Application.appContext, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // getString needs the fragment attached, hence the isAdded check before building
                // the toast.
                if (!isAdded() || getContext() == null) {
                    return;
                }
                Toast.makeText(Application.appContext, getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * These static helpers reach the private instance methods of the given fragment: the logout
     * callback uses onLogoutSuccess and the dialog's confirm button uses logoutFromDialog.
     */
    public static void onLogoutSuccess(PersonalFragment fragment) {
        fragment.refreshLoginState();
    }

    public static void logoutFromDialog(PersonalFragment fragment) {
        fragment.requestLogout();
    }

    @Override
    public void onClick(View v) {
        // Every branch needs the activity as a context, so clicks are ignored once detached.
        if (getActivity() == null || getContext() == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.tv_personal_login) {
            goToLogin();
        } else if (viewId == R.id.tv_personal_logout) { // 点击退出登录
            // Only the right (confirm) button starts logout; the left and delete buttons just
            // dismiss. The request is sent before dismissing, and its result arrives through the
            // callback.
            final CommonDialog dialog = new CommonDialog(getActivity(), R.layout.dialog_common);
            dialog.setContent(R.string.confirm_logout);
            dialog.setLeftText(R.string.cancel);
            dialog.setRightText(R.string.confirm);
            dialog.setRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutFromDialog(PersonalFragment.this);
                    dialog.dismiss();
                }
            });
            dialog.setLeftOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setDeleteOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (viewId == R.id.cl_personal_tutorial) { // 进入课程
            WindowUtils.ignoreIfEmpty("click_video_course");
            Intent intent = new Intent();
            intent.setClass(getActivity(), WebViewActivity.class);
            // The course page address goes to the generic web view under the "URL" extra.
            intent.putExtra("URL", WebUrlBuilder.getCourseUrl(null));
            getActivity().startActivity(intent);
        } else if (viewId == R.id.cl_personal_common_questions) { // 常见问题
            Intent intent = new Intent(getActivity(), CommonQuestionsActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.cl_personal_about_us) { // 关于我们
            Intent intent = new Intent(getActivity(), AboutUsActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.cl_vip) { // vip
            String sessionId = AppPreferences.getInstance(getActivity().getApplicationContext()).getUserToken();
            // An empty stored token is treated as logged out, so a VIP tap leads to login instead.
            // Otherwise VipActivity is started with "PersonalPage" under extra_source_page.
            if ("".equals(sessionId)) {
                goToLogin();
            } else {
                Intent intent = new Intent();
                intent.putExtra("extra_source_page", "PersonalPage");
                intent.setClass(getActivity(), VipActivity.class);
                startActivity(intent);
            }
        } else if (viewId == R.id.tv_settings || viewId == R.id.iv_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Performs the first refresh once the view is bound, and sets viewCreated so that later
     * visibility hints refresh too.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewCreated = true;
        refreshLoginState();
    }

    @Override
    public void onResume() {
        // Refreshing on every resume picks up login or VIP changes made in other screens, such as
        // after returning from login or a purchase.
        refreshLoginState();
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!viewCreated) {
            return;
        }
        if (isVisibleToUser) {
            refreshLoginState();
        }
    }
}
