/*
 * Drives the text, template and effect panels of ClipVideoActivity on a project made by
 * Project.captionedClip, whose captions include the lines 第一句 and 第二句. Each test opens the project
 * through panel with the timeline at a chosen time, changes something, presses the panel's save
 * button, backs out and closes all editors. It then polls the order's .json caption file and
 * .config style file in external files for the saved values. Font and template downloads are
 * requested by the activity as DownloadService intents, which the test takes and runs itself.
 * closeEditors runs after every test, so a failed test leaves no editor open for the next one.
 */
package cn.norvofen.bigcaption.activities.clipvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.extendview.CaptionTextView;
import cn.norvofen.bigcaption.models.style.DstLang;
import cn.norvofen.bigcaption.service.download.DownloadService;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.MusicalDanceManager;
import cn.norvofen.bigcaption.utils.TemplateManager;
import cn.norvofen.bigcaption.utils.FrameTimeConverter;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

public class ClipEditCaptionFragmentTest extends AppTestBase {

    @After
    public void closeEditors() {
        Project.closeAll();
    }

    /** Opens the captioned project with the timeline scrolled to ms and the given panel (edit/template/effect button). */
    static ActivityController<ClipVideoActivity> panel(VideoWorks works, long ms, int button) {
        // 4 / 3f is float division, giving 1.333…; 4 / 3 in int would give 1.
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        Project.ready(c);
        HorizontalScrollView timeline = c.get().findViewById(R.id.sv_time_line);
        // The timeline scrolls in frames, so the time in ms is converted before scrolling. The
        // scroll position picks the caption the panel edits.
        timeline.scrollTo(FrameTimeConverter.getInstance().timeToFrames(ms), 0);
        // The condition is already true; the call is placed after steps whose effects the next
        // step reads.
        waitFor(() -> true);
        c.get().findViewById(button).performClick();
        return c;
    }

    @Test
    public void editsTextFontAndSizeThenSavesAndUploads() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        // The order id names the local .json and .config files and the server's order checked
        // below.
        long orderId = works.getCaptionOrderId();
        ActivityController<ClipVideoActivity> c = panel(works, 500, R.id.tv_function_edit);
        EditText text = c.get().findViewById(R.id.et_caption);
        // At 500 ms the editor shows the first caption.
        assertEquals("第一句", text.getText().toString());
        text.setText("改过的第一句");
        ((SeekBar) c.get().findViewById(R.id.seekbar_caption_text_size)).setProgress(20);
        GridView fonts = c.get().findViewById(R.id.gridview_font_family);
        // populateItems makes the GridView create its child views, so getChildAt returns a view
        // for performItemClick.
        shadowOf(fonts).populateItems();
        fonts.performItemClick(fonts.getChildAt(1), 1, fonts.getItemIdAtPosition(1));
        // A font not yet on the phone is downloaded by DownloadService, then used.
        fonts.performItemClick(fonts.getChildAt(2), 2, fonts.getItemIdAtPosition(2));
        waitFor(() -> true);
        // The activity only starts the service. The test takes that intent and runs
        // DownloadService itself, then waits until the font file under files/font grows past
        // 1,000,000 bytes.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DownloadService.class, download).create().startCommand(0, 1);
        File font = new File(c.get().getFilesDir(), "font/1370.ttf");
        waitFor(() -> font.length() > 1000000);
        // Dragging the line moves it off the centre.
        View line = c.get().findViewById(R.id.tv_caption_text);
        // The drag runs from (60, 100) to (110, 80), which is 50 px right and 20 px up. The last
        // argument of obtain is the meta state.
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 100, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 80, 0));
        c.get().findViewById(R.id.button_save).performClick();
        // Saving uploads the captions, after which the server's order refers to
        // /user/<orderId>.json.
        waitFor(() -> StandInServer.orderJson(orderId).contains("/user/" + orderId + ".json"));
        // Leaving the editor saves the captions and their style.
        c.get().onBackPressed();
        Project.closeAll();
        File json = new File(c.get().getExternalFilesDir(null), orderId + ".json");
        File config = new File(c.get().getExternalFilesDir(null), orderId + ".config");
        // The saved files must hold the new text, font id 1370 and centerHorizontal false, which
        // results from the drag.
        waitFor(() -> FileUtil.readFileAsText(json.getPath()).contains("改过的第一句")
                && FileUtil.readFileAsText(config.getPath()).contains("\"fontFamilyId\":1370")
                && FileUtil.readFileAsText(config.getPath()).contains("\"centerHorizontal\":false"));
    }

    @Test
    public void translatesAllAndShowsBothLanguages() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        ActivityController<ClipVideoActivity> c = panel(works, 500, R.id.tv_function_edit);
        // Bilingual mode brings up the language grid and the full-translation button used below.
        c.get().findViewById(R.id.radio_btn_caption_bilingual).performClick();
        // A member-only language sends a non-VIP user to the VIP page.
        GridView langs = c.get().findViewById(R.id.gridview_language_list);
        shadowOf(langs).populateItems();
        int vipLang = 0;
        // Finds the first member-only language. The list must contain at least one.
        while (!((DstLang) langs.getItemAtPosition(vipLang)).isVipTrans()) {
            vipLang++;
        }
        langs.performItemClick(langs.getChildAt(vipLang), vipLang, vipLang);
        waitFor(() -> true);
        // Confirming the dialog opens VipActivity with translate_language as its source page.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_pos).performClick();
        Intent vip = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("translate_language", vip.getStringExtra("extra_source_page"));
        c.get().findViewById(R.id.tv_full_translation_btn).performClick();
        // The first time, the app asks whether to correct the text first; "continue" translates.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_pos).performClick();
        TextView trans = c.get().findViewById(R.id.tv_caption_text_trans);
        // The second line shows "[en] " followed by the source text, while the first line and the
        // editor keep the original.
        waitFor(() -> "[en] 第一句".equals(trans.getText().toString()));
        assertEquals(View.VISIBLE, trans.getVisibility());
        assertEquals("第一句", ((TextView) c.get().findViewById(R.id.tv_caption_text)).getText().toString());
        assertEquals("[en] 第一句", ((EditText) c.get().findViewById(R.id.et_caption_translation)).getText().toString());
        c.get().findViewById(R.id.button_save).performClick();
        // Effects are not offered for two languages.
        c.get().findViewById(R.id.tv_function_effect).performClick();
        TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.tv_warm_tip_content);
        // The warm tip shows the text_effect_non_support_bilingual string.
        assertEquals(c.get().getString(R.string.text_effect_non_support_bilingual), tip.getText().toString());
        c.get().onBackPressed();
        Project.closeAll();
        File json = new File(c.get().getExternalFilesDir(null), works.getCaptionOrderId() + ".json");
        // Both lines, not just the shown one, are saved translated, and a .config.tran file is
        // written beside the .json.
        waitFor(() -> FileUtil.readFileAsText(json.getPath()).contains("[en] 第二句")
                && new File(json.getParent(), works.getCaptionOrderId() + ".config.tran").isFile());
    }

    @Test
    public void translatesCaptionsLongerThanOneRequest() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        // Together the two lines pass the 1800 bytes one request carries, so they are sent in two.
        File json = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), works.getCaptionOrderId() + ".json");
        // Each of the three characters of 第一句 takes 3 bytes in UTF-8, so 120 repeats make 1080
        // bytes. Two such lines make 2160 bytes, over the 1800-byte limit, while each line alone
        // fits.
        FileUtil.writeStringToFile(json.getPath(), Project.CAPTIONS.replace("第一句", "第一句".repeat(120))
                .replace("第二句", "第二句".repeat(120)), false);
        ActivityController<ClipVideoActivity> c = panel(works, 500, R.id.tv_function_edit);
        c.get().findViewById(R.id.radio_btn_caption_bilingual).performClick();
        c.get().findViewById(R.id.tv_full_translation_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_pos).performClick();
        TextView trans = c.get().findViewById(R.id.tv_caption_text_trans);
        // The translated text is long, so only its start is matched.
        waitFor(() -> trans.getText().toString().startsWith("[en] 第一句"));
        c.get().findViewById(R.id.button_save).performClick();
        c.get().onBackPressed();
        Project.closeAll();
        // The second line, sent in the second request, is saved translated in full.
        waitFor(() -> FileUtil.readFileAsText(json.getPath()).contains("[en] " + "第二句".repeat(120)));
    }

    @Test
    public void downloadsRemoteTemplateAndTakesStoreResult() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        ActivityController<ClipVideoActivity> c = panel(works, 500, R.id.tv_function_template);
        RecyclerView packages = c.get().findViewById(R.id.recycle_template_package);
        // The local package comes first, then the server's packages (template/reco).
        waitFor(() -> packages.getAdapter().getItemCount() == 3 && packages.getChildCount() == 3);
        packages.getChildAt(1).performClick();
        c.get().findViewById(R.id.btn_download_template).performClick();
        waitFor(() -> true);
        // As with fonts, the test runs the download service itself. After that, TemplateManager
        // knows package 101.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DownloadService.class, download).create().startCommand(0, 1);
        waitFor(() -> TemplateManager.getInstance().hasPackage("101"));
        GridView items = c.get().findViewById(R.id.gridview_theme_list);
        // The downloaded package lists two templates.
        waitFor(() -> items.getAdapter().getCount() == 2);
        // 10101 is white like the default template 0, with another stroke: the caption is redrawn.
        CaptionTextView caption = c.get().findViewById(R.id.tv_caption_text);
        caption.setCaptionStyle("0");
        // The bitmap is sized to the view and drawn once with template 0, so the isDirty check
        // that follows reflects only the switch to 10101.
        caption.draw(new Canvas(Bitmap.createBitmap(caption.getWidth(), caption.getHeight(), Bitmap.Config.ARGB_8888)));
        caption.setCaptionStyle("10101");
        assertTrue(caption.isDirty());
        shadowOf(items).populateItems();
        // The choice made here is the one saved. The themeId 10102 checked at the end survives the
        // store showing package 0's list.
        items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
        waitFor(() -> true);
        // "More templates" opens the store page; the package it returns is shown.
        c.get().findViewById(R.id.iv_tmpl_repo).performClick();
        Intent store = shadowOf(c.get()).getNextStartedActivity();
        // The store page receives its address in the URL extra. Its result ID of 0 makes the grid
        // list package 0's templates.
        assertTrue(store.getStringExtra("URL").contains("store/index.html"));
        shadowOf(c.get()).receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("ID", "0"));
        waitFor(() -> items.getAdapter().getCount() == TemplateManager.getInstance().getTemplateListByPackageId("0").size());
        c.get().findViewById(R.id.btn_caption_tmpl_save).performClick();
        c.get().onBackPressed();
        Project.closeAll();
        File config = new File(c.get().getExternalFilesDir(null), works.getCaptionOrderId() + ".config");
        waitFor(() -> FileUtil.readFileAsText(config.getPath()).contains("\"themeId\":10102"));
    }

    /**
     * Creates the grid's children, then clicks the one at the given position with that position's
     * adapter id.
     */
    static void pick(Activity a, int grid, int position) {
        GridView g = a.findViewById(grid);
        shadowOf(g).populateItems();
        g.performItemClick(g.getChildAt(position), position, g.getItemIdAtPosition(position));
    }

    @Test
    public void musicalDanceAppliesButDynamicLyricOnlyPreviewsForNonVip() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        ActivityController<ClipVideoActivity> c = panel(works, 500, R.id.tv_function_effect);
        // Picks dance element 1 and text colour 2. The config later records effectId 2 and the
        // colour of entry 2 from getTextColors.
        pick(c.get(), R.id.gridview_musical_dance_element, 1);
        c.get().findViewById(R.id.radio_btn_musical_text_color).performClick();
        pick(c.get(), R.id.gridview_musical_text_color, 2);
        // A dynamic lyric effect is member-only: a preview with the offer (vip/products) instead.
        c.get().findViewById(R.id.radio_btn_dynamic_lyric).performClick();
        pick(c.get(), R.id.gridview_dynamic_lyric, 1);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        TextView offer = preview.findViewById(R.id.tv_product_info);
        // The offer text fills in after loading, so the assertions wait until it is not empty.
        waitFor(() -> offer.getText().length() > 0);
        preview.findViewById(R.id.layout_become_vip).performClick();
        Intent vip = shadowOf(c.get()).getNextStartedActivity();
        // The VIP page is opened with effect_preview_dialog as its source page.
        assertEquals("effect_preview_dialog", vip.getStringExtra("extra_source_page"));
        c.get().findViewById(R.id.btn_caption_effect_save).performClick();
        c.get().onBackPressed();
        Project.closeAll();
        // The musical dance and its text colour are kept; the lyric effect is not.
        File config = new File(c.get().getExternalFilesDir(null), works.getCaptionOrderId() + ".config");
        // Each match ends with a comma, so a number such as 20 cannot pass for 2, and a
        // dynamicLyricId of 0 shows the lyric effect was not kept.
        int colour = MusicalDanceManager.getInstance().getTextColors().get(2).getColor();
        waitFor(() -> FileUtil.readFileAsText(config.getPath()).contains("\"effectId\":2,")
                && FileUtil.readFileAsText(config.getPath()).contains("\"musicalDownColor\":" + colour + ",")
                && FileUtil.readFileAsText(config.getPath()).contains("\"dynamicLyricId\":0,"));
    }

    @Test
    public void addsACaptionWhereThereIsNone() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        // At 1.9 s no caption shows, so the button adds an empty one there for the text.
        ActivityController<ClipVideoActivity> c = panel(works, 1900, R.id.tv_function_edit);
        // The clip had two captions; a third one means the empty caption was inserted at 1.9 s.
        waitFor(() -> Project.captions(c.get()).size() == 3);
        ((EditText) c.get().findViewById(R.id.et_caption)).setText("新加的");
        c.get().findViewById(R.id.button_save).performClick();
        c.get().onBackPressed();
        Project.closeAll();
        File json = new File(c.get().getExternalFilesDir(null), works.getCaptionOrderId() + ".json");
        waitFor(() -> FileUtil.readFileAsText(json.getPath()).contains("新加的"));
    }
}
