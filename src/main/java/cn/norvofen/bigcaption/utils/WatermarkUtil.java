/*
 * Renders a watermark as a bitmap and manages the exported PNG file for it. createWatermarkBitmap
 * picks the text, resolves the font through FontManager, sizes the bitmap from the measured text
 * plus room for strokes and offsets, and then draws the background stickers, the stroke layers and
 * finally the shadowed fill. saveWatermarkBitmap and deleteWatermarkFile share one path per
 * watermark id under the external files folder. loadWatermark unpacks a downloaded package next to
 * itself so WatermarkManager can read it.
 */
package cn.norvofen.bigcaption.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import cn.norvofen.bigcaption.models.item.WatermarkItem;
import cn.norvofen.bigcaption.models.style.CaptionBgSticker;
import cn.norvofen.bigcaption.models.style.CaptionFgStrokeLayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 水印包（.bpwts）的解压，以及导出时水印图片的生成、保存和删除。
 * 水印包是 zip，解压到包所在目录后得到 normal/<id>/ 或 vip/<id>/（icon.png、config.json 及贴纸图片），
 * 由 WatermarkManager 读取。
 */
public class WatermarkUtil {
    private static final String TAG = "WatermarkUtil";
    /**
     * Folder names that unpacked items sit under; getFolderName picks one from isVip.
     */
    public static final String FOLDER_NORMAL = "normal";
    public static final String FOLDER_VIP = "vip";

    /**
     * 解压水印包到它所在的目录，成功后删除水印包。
     */
    public static boolean loadWatermark(String path) {
        try {
            File zipFile = new File(path);
            // A missing package returns false without unzipping anything.
            if (!zipFile.exists()) {
                return false;
            }
            FileUtil.unzipFile(zipFile, zipFile.getParentFile());
            // Reached only when unzipping threw nothing, so a failed unzip keeps the package and
            // returns false from the catch.
            zipFile.delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getFolderName(WatermarkItem item) {
        return item.isVip() ? FOLDER_VIP : FOLDER_NORMAL;
    }

    /**
     * VIP 水印只对 VIP 用户解锁，普通水印总是解锁。
     */
    public static boolean isWatermarkUnlocked(long id) {
        // Looks the id up in WatermarkManager's list.
        WatermarkItem item = WatermarkManager.getInstance().findItemById(id);
        return !item.isVip() || VipUtil.isVip();
    }

    /**
     * 按水印的前景样式（字体、字号、颜色、描边、阴影）绘制文字，背景贴纸拉伸铺满文字区域。
     * 可编辑的水印显示用户输入的内容，其余显示水印名称。
     */
    public static Bitmap createWatermarkBitmap(Context context, WatermarkItem item, String content) {
        // Content is used only for an editable watermark with non-empty input; if the chosen text
        // is also empty, no bitmap is made.
        String text = item.isEditable() && !TextUtils.isEmpty(content) ? content : item.getName();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Font order: the watermark's own font, then font 0, then the platform's default typeface
        // when neither file is on disk.
        String fontPath = FontManager.getInstance().getFontPath(context, item.getForeground().getFontId());
        if (fontPath == null) {
            fontPath = FontManager.getInstance().getFontPath(context, FontManager.DEFAULT_FONT_ID);
        }
        if (fontPath != null) {
            paint.setTypeface(Typeface.createFromFile(fontPath));
        }
        // The size is multiplied by scaledDensity so it follows the user's font scale; 14 at
        // scaledDensity 3 gives 42 px.
        float textSize = StringUtils2.parseIntOrDefault(item.getForeground().getFontSize(), 14)
                * context.getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(textSize);

        // 描边宽度是字号的倍数，一半在字形外，四周留出最大描边和偏移的空间
        float strokeMax = 0;
        for (CaptionFgStrokeLayer layer : item.getForeground().getStrokeLayers()) {
            // Half the stroke lies outside the glyph, plus the larger offset. With width 0.2 and
            // dx 0.05 at 42 px this is 4.2 + 2.1 = 6.3, so padding = 7 + 2 = 9.
            float extent = layer.getStrokeWidth() * textSize / 2
                    + Math.max(Math.abs(layer.getDx()), Math.abs(layer.getDy())) * textSize;
            strokeMax = Math.max(strokeMax, extent);
        }
        int padding = (int) Math.ceil(strokeMax) + 2;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Width is the text's advance plus padding on both sides. Height spans top to bottom of
        // the font metrics, which is taller than ascent to descent, so every glyph fits.
        int width = (int) Math.ceil(paint.measureText(text)) + padding * 2;
        int height = (int) Math.ceil(fm.bottom - fm.top) + padding * 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Stickers are drawn in list order, each stretched over the whole bitmap, so later
        // stickers cover earlier ones and text goes on top; a sticker that fails to load is
        // skipped.
        for (CaptionBgSticker sticker : item.getBackground().getStickerList()) {
            Bitmap stickerBitmap = WatermarkManager.getInstance().loadBitmap(item, sticker.getDrawable().getFile());
            if (stickerBitmap != null) {
                canvas.drawBitmap(stickerBitmap, null, new Rect(0, 0, width, height), null);
            }
        }

        float x = padding;
        // fm.top is negative, so the baseline sits |top| below the padding and the tallest glyph
        // starts exactly at the padding.
        float y = padding - fm.top;
        for (CaptionFgStrokeLayer layer : item.getForeground().getStrokeLayers()) {
            // Each layer is a copy made before setShadowLayer below, so strokes carry no shadow.
            // FILL_AND_STROKE thickens the glyph, and both width and offsets are fractions of the
            // text size.
            Paint strokePaint = new Paint(paint);
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setStrokeWidth(textSize * layer.getStrokeWidth());
            strokePaint.setColor(Color.parseColor(layer.getTextColor()));
            canvas.drawText(text, x + layer.getDx() * textSize, y + layer.getDy() * textSize, strokePaint);
        }
        // Only the final fill gets the shadow; its radius and offsets are also scaled by the text
        // size.
        paint.setShadowLayer(item.getForeground().getShadow().getRadius() * textSize,
                item.getForeground().getShadow().getDx() * textSize,
                item.getForeground().getShadow().getDy() * textSize,
                Color.parseColor(item.getForeground().getShadow().getShadowColor()));
        paint.setColor(Color.parseColor(item.getForeground().getTextColor()));
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    private static File getWatermarkFile(Context context, long id) {
        // One file per id, <externalFilesDir>/watermark/<id>.png, so saving again replaces it.
        return new File(context.getExternalFilesDir(null).getAbsolutePath() + "/watermark", id + ".png");
    }

    /**
     * 保存为 PNG，返回路径；没有图片或写入失败时返回 null。
     */
    public static String saveWatermarkBitmap(Context context, long id, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File file = getWatermarkFile(context, id);
        // The folder is created on demand before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtils.logThrowableWithMessage(TAG, e, "id=" + id);
            return null;
        }
    }

    public static void deleteWatermarkFile(Context context, long id) {
        File file = getWatermarkFile(context, id);
        // Does nothing when no file was saved for the id.
        if (file.exists()) {
            file.delete();
        }
    }
}
