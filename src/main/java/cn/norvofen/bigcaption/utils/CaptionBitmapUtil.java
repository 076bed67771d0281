/*
 * Turns each caption item into a PNG of fixed width, styled by a template: a fill colour or tiled
 * bitmap shader, a shadow, stroke layers, stickers behind or above the text, and optional
 * per-character highlight colours. The files go into a per-order folder under the app's external
 * files directory. createCaptionBitmaps first recreates that folder. It then works out one row
 * height from font metrics, stroke offsets and sticker overhangs, and one bitmap height from the
 * largest wrapped line count. For each caption it places stickers around the text width, draws
 * back stickers, strokes, text and front stickers, and calls saveBitmap. countTextLines leaves its
 * wrapped lines in the static lines list, which the drawing code reads right after each call, so
 * that call order must hold and every caller shares the list.
 */
package cn.norvofen.bigcaption.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;

import cn.norvofen.bigcaption.models.CaptionConfigEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.models.item.FontItem;
import cn.norvofen.bigcaption.models.item.TemplateItem;
import cn.norvofen.bigcaption.models.style.CaptionBgSticker;
import cn.norvofen.bigcaption.models.style.CaptionFgStrokeLayer;
import cn.norvofen.bigcaption.models.style.CaptionStickerLayer;
import cn.norvofen.bigcaption.models.style.CaptionStrokeLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CaptionBitmapUtil {
    /** 图片质量 */
    private final static int BITMAP_QUALITY = 100;
    /**
     * Holds the wrapped lines from the latest countTextLines call. createCaptionBitmaps reads it
     * only when that call returned more than one line. The newline branch replaces the list object
     * instead of filling it.
     */
    private static List<String> lines = new ArrayList<>();
    /**
     * With ALIGN_BOTTOM, a caption with fewer lines than the tallest one is moved down by
     * (maxLineNum - realLines) rows, so its text sits at the bottom of the shared bitmap height.
     * Any value other than these two draws no strokes or plain text.
     */
    public static int ALIGN_BOTTOM = 1;
    public static int ALIGN_TOP = 2;

    /**
     * 创建订单目录
     *
     * @param context 上下文
     * @param orderId 订单ID
     * @return 目录路径，失败时为空字符串
     */
    public static String createOrderDirectory(Context context, long orderId) {
        // Any existing folder for this order is deleted recursively first, so bitmaps from an
        // earlier run are gone before new ones are written. Any exception, including a null
        // external files directory being dereferenced, is caught, and the empty string is
        // returned.
        try {
            File orderDirectory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + orderId);
            if (orderDirectory.exists()) {
                FileUtil.deleteRecursively(orderDirectory);
            }
            // mkdir creates only the last path level, and its boolean result is not checked; the
            // method returns the path either way.
            orderDirectory.mkdir();
            return orderDirectory.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** 保存图片 */
    private static String saveBitmap(Context context, long orderId, Bitmap finalBitmap, int bitmapIndex) {
        // Writes one bitmap as "<bitmapIndex>.png" in the order folder, so index 3 becomes 3.png.
        // It relies on createOrderDirectory having created that folder.
        String path = "";
        try {
            File orderDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + orderId);
            File file = new File(orderDir.getAbsolutePath(), bitmapIndex + ".png");
            // The path is assigned before the stream opens, so an exception while opening or
            // writing still returns this path, not the empty string.
            path = file.getAbsolutePath();
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument has no effect on the output.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, BITMAP_QUALITY, out);
                out.flush();
            } finally {
                // Closing in finally releases the stream even when compress or flush throws.
                out.close();
            }
        } catch (Exception e) {
            LogUtils.logThrowableWithMessage("CaptionBitmapUtil", e, "orderId=" + orderId + "&bitmapIndex=" + bitmapIndex + "&height=" + finalBitmap.getHeight() + "&width=" + finalBitmap.getWidth());
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Counts how many lines text takes within textWidth pixels, as measured by paint, and fills
     * the static lines list with them. The early returns of 1 for zero width, a null template or a
     * single-line template leave lines untouched, so it still holds an older caption's lines.
     */
    private static int countTextLines(TemplateItem templateItem, Paint paint, int textWidth, String text) {
        if (textWidth == 0) {
            return 1;
        }
        if (templateItem == null || templateItem.isSingleLine()) {
            return 1;
        }
        lines.clear();

        //如果有换行符，按照换行符分割
        if (text.contains("\n")) {
            lines = StringUtils2.splitString(text, "\n");
            return lines.size();
        }
        //如果文字宽度在限制内，直接return
        if (paint.measureText(text) <= textWidth) {
            lines.add(text);
            return 1;
        }
        //按单词逐个拼接，超出宽度时换行
        StringBuilder lineStringBuilder = new StringBuilder();
        int lineCount = 0;
        // Splitting on single spaces means two spaces in a row yield an empty word, which still
        // adds one space to the line being built.
        String[] words = text.split(" ");
        for (String word : words) {
            // A word wider than the limit is broken character by character. When adding a
            // character overflows, the line without that character is emitted and the builder
            // keeps only that character. Example: if five characters fit, "abcdefgh" emits "abcde"
            // and leaves "fgh". Earlier words still in the builder go into the first emitted
            // piece.
            if (paint.measureText(word) > textWidth) {
                for (int i = 0; i < word.length(); i++) {
                    lineStringBuilder.append(word.substring(i, i + 1));
                    if (paint.measureText(lineStringBuilder.toString()) > textWidth) {
                        lineCount++;
                        lines.add(lineStringBuilder.subSequence(0, lineStringBuilder.length() - 1).toString());
                        lineStringBuilder.delete(0, lineStringBuilder.length() - 1);
                    }
                }
            } else {
                // A word that fits on its own is appended. If the line then overflows, everything
                // before the word is emitted and the word starts the next line. Example: "hello "
                // plus "world" emits "hello ", with its trailing space, and keeps "world".
                lineStringBuilder.append(word);
                if (paint.measureText(lineStringBuilder.toString()) > textWidth) {
                    lineCount++;
                    lines.add(lineStringBuilder.subSequence(0, lineStringBuilder.length() - word.length()).toString());
                    lineStringBuilder.delete(0, lineStringBuilder.length() - word.length());
                }
            }
            // Every word, including the last, is followed by a space. The final emit below drops
            // one character to remove that trailing space.
            lineStringBuilder.append(" ");
        }
        if (lineStringBuilder.length() > 0) {
            lineCount++;
            lines.add(lineStringBuilder.subSequence(0, lineStringBuilder.length() - 1).toString());
        }
        // In the word-wrapping path, lineCount matches the number of entries added to lines.
        return lineCount;
    }

    /**
     * Removes both the "<orderId>" folder and the "-<orderId>" folder (for order 5, "5" and "-5")
     * under the external files directory. Errors are only printed.
     */
    public static void deleteOrderFiles(Context context, long orderId) {
        try {
            File orderDirectory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + orderId);
            if (orderDirectory.exists()) {
                FileUtil.deleteRecursively(orderDirectory);
            }
            // The "-" is placed before the order ID, so this folder name differs from the one
            // createOrderDirectory uses.
            File bitmapDirectory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + "-" + orderId);
            if (bitmapDirectory.exists()) {
                FileUtil.deleteRecursively(bitmapDirectory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建字幕bitmap
     *
     * @param context          上下文
     * @param captionByLines   字幕数据源
     * @param orderId          订单ID
     * @param width            图片宽度
     * @param templateItem     模版
     * @param configEntity     配置
     * @param alignTopOrBottom 对齐方式，{@link #ALIGN_TOP} 或 {@link #ALIGN_BOTTOM}
     * @return 生成的图片路径列表
     */
    public static List<String> createCaptionBitmaps(Context context, List<CaptionItem> captionByLines, long orderId, int width
            , TemplateItem templateItem, CaptionConfigEntity configEntity, int alignTopOrBottom) {
        //创建图片保存地址
        createOrderDirectory(context, orderId);
        //存储生成后图片地址
        List<String> captionBitmapList = new ArrayList<>();
        // This colour is the fill when the template has no shader, and the base colour for
        // non-highlighted characters.
        final String textColor = templateItem.getForeground().getTextColor();
        BitmapShader shader = null;
        if (!templateItem.getForeground().getBitmapShader().isEmpty()) {
            Bitmap shaderBitmap = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + "/template/" + templateItem.getPackageId() + "/" + templateItem.getId() + "/" + templateItem.getForeground().getBitmapShader());
            shader = new BitmapShader(shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        // Shadow radius and offsets are fractions of the font size; they are multiplied by
        // fontSize when the shadow is applied.
        final float shadowRadius = templateItem.getForeground().getShadow().getRadius();
        final String shadowColor = templateItem.getForeground().getShadow().getShadowColor();
        final float shadowDx = templateItem.getForeground().getShadow().getDx();
        final float shadowDy = templateItem.getForeground().getShadow().getDy();

        // Wraps each foreground stroke definition in a CaptionStrokeLayer. Its strokeParams drive
        // the padding and width maths, and its strokePaint is reused for drawing.
        List<CaptionStrokeLayer> strokeLayers = new ArrayList<>();
        for (int i = 0; i < templateItem.getForeground().getStrokeLayers().size(); i++) {
            CaptionFgStrokeLayer fgStroke = templateItem.getForeground().getStrokeLayers().get(i);
            CaptionStrokeLayer strokeLayer = new CaptionStrokeLayer(fgStroke);
            strokeLayers.add(strokeLayer);
        }

        // Sticker layers get their height and Y once, in the vertical pass, and their width and X
        // again for each caption, since those depend on text width.
        List<CaptionStickerLayer> stickerLayers = new ArrayList<>();
        for (int i = 0; i < templateItem.getBackground().getStickerList().size(); i++) {
            CaptionBgSticker captionBgSticker = templateItem.getBackground().getStickerList().get(i);
            CaptionStickerLayer captionStickerLayer = new CaptionStickerLayer(captionBgSticker);
            stickerLayers.add(captionStickerLayer);
        }
        // The template's reference height. Sticker sizes and biases are scaled by paddingHeight /
        // baseHeight. Example: 68 / 136 = 0.5.
        int originTemplateHeight = templateItem.getBackground().getBaseHeight();

        final boolean isCenterHorizontal = configEntity.isCenterHorizontal();
        final double marginH = configEntity.getMarginH();
        final float originFontSize = configEntity.getFontSize();
        // Left margin in pixels when text is not centred. Example: 0.05 × 1080 = 54.
        final int paddingLeftOrRight = (int) (marginH * width);
        // Rescales the configured size from its reference video width to this bitmap width.
        // Example: size 40 at 720 becomes 60 at 1080.
        float fontSize = originFontSize * width / configEntity.getFontSizeOnVideoWidth();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextSize(fontSize);
        FontItem font = FontManager.getInstance().getFontItem(context, configEntity.getFontFamilyId());
        String fontPath = FontManager.getInstance().getFontPath(context, configEntity.getFontFamilyId());
        // If the chosen font has no path, both the path and the FontItem switch to font 0, so the
        // ascent and descent fractions match the typeface actually used.
        if (fontPath == null) {
            fontPath = FontManager.getInstance().getFontPath(context, 0);
            font = FontManager.getInstance().getFontItem(context, 0);
        }
        final double ascent = font.getAscent();
        final double descent = font.getDescent();
        paint.setTypeface(Typeface.createFromFile(fontPath));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Full glyph box height from the metrics' top to bottom. It is later reused for the
        // complete row height.
        int fontHeight = (int) (fm.bottom - fm.top);
        // Text box height without the ascent and descent bands. Example: fontHeight 80, ascent
        // 0.1, descent 0.15 gives 80 × 0.75 = 60.
        double paddingHeight = (int) (fontHeight * (1 - ascent - descent));
        float topStrokeMax = 0;
        float bottomStrokeMax = 0;

        // Each stroke sticks out half its width above and below the glyphs, and a positive dy
        // moves it down. Example: width 0.125 and fontSize 64 give 4 per side; dy 0.0625 gives 4,
        // so bottom is 8 and top is 0. Only the largest top and bottom values over all layers are
        // kept.
        for (int i = 0; i < strokeLayers.size(); i++) {
            int strokeTopWidth = (int) (((strokeLayers.get(i)).strokeParams.getStrokeWidth() * fontSize / 2));
            int strokeBottomWidth = (int) (((strokeLayers.get(i)).strokeParams.getStrokeWidth() * fontSize / 2));
            int strokeDy = (int) (((strokeLayers.get(i)).strokeParams.getDy() * fontSize));
            strokeBottomWidth += strokeDy;
            strokeTopWidth -= strokeDy;
            if (strokeTopWidth > topStrokeMax) {
                topStrokeMax = strokeTopWidth;
            }
            if (strokeBottomWidth > bottomStrokeMax) {
                bottomStrokeMax = strokeBottomWidth;
            }
        }
        // Example: 60 + 0 + 8 = 68.
        paddingHeight += topStrokeMax + bottomStrokeMax;

        // The space above and below the text box starts as the ascent and descent bands (8 and 12
        // in the running example). Stickers reaching farther out enlarge it.
        final double ascentHeight = fontHeight * ascent;
        double baseTop = ascentHeight;
        double baseBottom = fontHeight * descent;

        // Vertical sticker pass. It depends only on paddingHeight, so it runs once for all
        // captions.
        for (int i = 0; i < stickerLayers.size(); i++) {
            double height = 0;
            double scaleFactor = paddingHeight / originTemplateHeight;
            final CaptionStickerLayer stickerLayer = stickerLayers.get(i);
            CaptionBgSticker sticker = stickerLayer.getSticker();
            // Height type 0 is an absolute scaled value. Any other type adds the scaled value to
            // the text box height. Example: value 20 at scale 0.5 gives 10, or 10 + 68 = 78.
            // Negative results are clamped to 0.
            if (sticker.getLayout().getHeight().getType() == 0) {
                height = (int) (sticker.getLayout().getHeight().getValue() * scaleFactor);
            } else {
                height = (int) (sticker.getLayout().getHeight().getValue() * scaleFactor) + paddingHeight;
            }
            height = Math.max(0, height);

            int verticalBias = (int) (sticker.getConstraints().getBias().getV() * scaleFactor);
            //ct、cb为贴纸超出文字上下方的高度，cY为贴纸相对文字的纵向偏移
            double ct = 0, cb = 0, cY = 0;
            // Sticker centred on the text box. cY is how far its top sits above the text top.
            // Example: height 78, paddingHeight 68, bias 0 gives cY = 39 - 34 = 5, and ct and cb
            // are both 5.
            if (sticker.getConstraints().getTop().equals("top") && sticker.getConstraints().getBottom().equals("bottom")) {
                cb = Math.max(0, height / 2 + verticalBias - paddingHeight / 2);
                cY = height / 2 - verticalBias - paddingHeight / 2;
                ct = Math.max(0, cY);
            } else if (!sticker.getConstraints().getTop().isEmpty()) {
                // Top edge tied to the text top. A positive bias moves the sticker down, and a
                // negative bias makes it stick out above by |bias|. cb is how far its bottom
                // passes the text bottom.
                if (sticker.getConstraints().getTop().equals("top")) {
                    if (verticalBias < 0) {
                        ct = Math.abs(verticalBias);
                        cb = Math.max(0, verticalBias + height - paddingHeight);
                    } else {
                        ct = 0;
                        cb = Math.max(0, verticalBias + height - paddingHeight);
                    }
                    cY = 0 - verticalBias;
                } else if (sticker.getConstraints().getTop().equals("bottom")) {
                    cb = Math.max(0, verticalBias + height);
                    cY = 0 - (verticalBias + paddingHeight);
                }
            } else if (!sticker.getConstraints().getBottom().isEmpty()) {
                // Bottom edge tied to the text top, so the sticker sits above the text and its top
                // is bias + height above the text top.
                if (sticker.getConstraints().getBottom().equals("top")) {
                    cY = verticalBias + height;
                    ct = Math.max(0, cY);
                } else if (sticker.getConstraints().getBottom().equals("bottom")) {
                    // Bottom edge tied to the text bottom. This mirrors the top-to-top case, with
                    // cb taking the negative-bias overhang and ct any overflow above.
                    if (verticalBias < 0) {
                        cb = Math.abs(verticalBias);
                        ct = Math.max(0, verticalBias + height - paddingHeight);
                    } else {
                        cb = 0;
                        ct = Math.max(0, verticalBias + height - paddingHeight);
                    }
                    cY = verticalBias + height - paddingHeight;
                }
            }
            // For now, Y is an offset above the text top (positive means higher). The loop below
            // turns it into a canvas coordinate.
            stickerLayer.setHeight((int) height);
            stickerLayer.setY((int) cY);

            // baseTop and baseBottom become the largest of the ascent/descent bands and every
            // sticker's overhang, so no sticker is clipped.
            if (ct > baseTop) {
                baseTop = ct;
            }
            if (cb > baseBottom) {
                baseBottom = cb;
            }
        }
        for (int i = 0; i < stickerLayers.size(); i++) {
            CaptionStickerLayer stickerLayer = stickerLayers.get(i);
            // The text box top sits at baseTop on the canvas, so a sticker's top is baseTop - cY.
            // Example: 8 - 5 = 3.
            stickerLayer.setY((int) baseTop - stickerLayer.getY());
        }

        // fontHeight now means the full row height: text box plus space above and below. Example:
        // 68 + 8 + 12 = 88. Rows of multi-line text are this far apart.
        fontHeight = (int) (paddingHeight + baseTop + baseBottom);

        // Every bitmap gets the same height, sized for the caption with the most wrapped lines.
        // Wrapping uses 96% of the width; for 1080 that is 1036 pixels.
        int maxLineNum = 1;
        if (!templateItem.isSingleLine()) {
            for (CaptionItem captionItem : captionByLines) {
                int result;
                if ((result = countTextLines(templateItem, paint, (int) (width - width * 0.04f), captionItem.getS())) > maxLineNum) {
                    maxLineNum = result;
                }
            }
        }
        // Example: 88 × 2 rows = 176 pixels.
        int bitmapHeight = fontHeight * maxLineNum;
        // Canvas Y of the font's top edge in the first row: text box top minus the ascent band.
        // The baseline is this value minus fm.top. Example: 8 - 8 = 0, and fm.top -64 gives
        // baseline 64.
        int initialBaseline = (int) baseTop - (int) ascentHeight;

        int bIndex = 0;
        for (CaptionItem captionItem : captionByLines) {
            // width and fontHeight stay the same across iterations. A non-positive value therefore
            // returns on the first caption with an empty list, and no file is written.
            if (width <= 0 || fontHeight <= 0) {
                LogUtils.logMessage("CaptionBitmapUtil-createBitmap", "orderId = " + orderId + ", width = " + width + ", height = " + fontHeight);
                return captionBitmapList;
            }
            //先计算行数，文字允许自动换行的情况，可以获得支持多行文字
            int realLines = countTextLines(templateItem, paint, (int) (width - width * 0.04f), captionItem.getS());
            final Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            String text = captionItem.getS();
            // An empty caption gets a null entry, and the file index still advances. The list
            // stays index-aligned with captionByLines; items 0 and 2 are saved as 0.png and 2.png.
            if (StringUtils2.isEmpty(text)) {
                captionBitmapList.add(null);
                bIndex++;
                continue;
            }
            //文字宽度
            int textWidth = (int) paint.measureText(text);
            //如果允许自动换行，且realLines>1，遍历取最大值作为这次绘制的文字宽度
            if (realLines > 1) {
                int tmp = 0;
                for (int i = 0; i < lines.size(); i++) {
                    if (!StringUtils2.isEmpty(lines.get(i))) {
                        tmp = (int) Math.max(tmp, paint.measureText(lines.get(i)));
                    }
                }
                textWidth = tmp == 0 ? textWidth : tmp;
            }

            // Widths are summed over all stroke layers, not maxed: each adds half its stroke width
            // plus |dx|, so offset strokes still fit in the box.
            for (int i = 0; i < strokeLayers.size(); i++) {
                textWidth += ((strokeLayers.get(i)).strokeParams.getStrokeWidth() * fontSize / 2);
                textWidth += Math.abs((strokeLayers.get(i)).strokeParams.getDx() * fontSize);
            }

            //还需要考虑所有的贴纸，计算贴纸宽度以及文字左右需要预留的空间
            //贴纸跟随文字横向移动
            double lFix = 0, rFix = 0;
            // Horizontal sticker pass. Width type 1 is relative to textWidth, so this repeats for
            // each caption.
            for (int i = 0; i < stickerLayers.size(); i++) {
                double width2;
                double height2 = 0;
                double scaleFactor = paddingHeight / originTemplateHeight;
                CaptionStickerLayer stickerLayer = stickerLayers.get(i);
                CaptionBgSticker sticker = stickerLayer.getSticker();
                if (sticker.getLayout().getHeight().getType() == 0) {
                    height2 = (int) (sticker.getLayout().getHeight().getValue() * scaleFactor);
                } else {
                    height2 = (int) (sticker.getLayout().getHeight().getValue() * scaleFactor) + paddingHeight;
                }
                if (sticker.getLayout().getWidth().getType() == 0) {
                    width2 = (int) (sticker.getLayout().getWidth().getValue() * scaleFactor);
                } else {
                    width2 = (int) (sticker.getLayout().getWidth().getValue() * scaleFactor) + textWidth;
                }
                width2 = Math.max(0, width2);
                height2 = Math.max(0, height2);

                sticker.getConstraints().getBias().getV();
                int horizontalBias = (int) (sticker.getConstraints().getBias().getH() * scaleFactor);
                double cl = 0, cr = 0, cX = 0;
                // Mirrors the vertical logic on the x axis. cl and cr are how far the sticker
                // passes the text's left and right edges, and cX is how far its left edge lies
                // left of the text. Example: width2 = textWidth + 40, centred with bias 0, gives
                // cX, cl and cr all 20.
                if (sticker.getConstraints().getLeft().equals("left") && sticker.getConstraints().getRight().equals("right")) {
                    cX = width2 / 2 - horizontalBias - textWidth / 2;
                    cl = Math.max(0, cX);
                    cr = Math.max(0, width2 / 2 + horizontalBias - textWidth / 2);
                } else if (!sticker.getConstraints().getLeft().isEmpty()) {
                    if (sticker.getConstraints().getLeft().equals("left")) {
                        if (horizontalBias < 0) {
                            cl = Math.abs(horizontalBias);
                            cr = Math.max(0, horizontalBias + width2 - textWidth);
                        } else {
                            cl = 0;
                            cr = Math.max(0, horizontalBias + width2 - textWidth);
                        }
                        cX = 0 - horizontalBias;
                    } else if (sticker.getConstraints().getLeft().equals("right")) {
                        cr = Math.max(0, horizontalBias + width2);
                        cX = 0 - (horizontalBias + textWidth);
                    }
                } else if (!sticker.getConstraints().getRight().isEmpty()) {
                    if (sticker.getConstraints().getRight().equals("left")) {
                        cX = horizontalBias + width2;
                        cl = Math.max(0, cX);
                    } else if (sticker.getConstraints().getRight().equals("right")) {
                        if (horizontalBias < 0) {
                            cr = Math.abs(horizontalBias);
                            cl = Math.max(0, horizontalBias + width2 - textWidth);
                        } else {
                            cl = Math.max(0, horizontalBias + width2 - textWidth);
                            cr = 0;
                        }
                        cX = horizontalBias + width2 - textWidth;
                    }
                }
                // X is for now an offset to the left of the text start; it is turned into a canvas
                // X once textX is known.
                stickerLayer.setWidth((int) width2);
                stickerLayer.setX((int) cX);
                if (cl > lFix) {
                    lFix = cl;
                }
                if (cr > rFix) {
                    rFix = cr;
                }
            }

            // When centred, the text plus the widest left and right sticker overhangs is centred.
            // Otherwise the block starts at the margin. Example: (1080 - (500 + 20 + 20)) / 2 =
            // 270, plus lFix 20 gives textX 290.
            double EX = isCenterHorizontal ? (width - (int) (textWidth + lFix + rFix)) / 2 : paddingLeftOrRight;
            //横向居中时不使用paddingLeftOrRight，否则它就是文字左边距
            EX += lFix;
            int textX = (int) EX;
            for (int i = 0; i < stickerLayers.size(); i++) {
                CaptionStickerLayer stickerLayer = stickerLayers.get(i);
                // A sticker's canvas left is textX - cX. Example: 290 - 20 = 270.
                stickerLayer.setX((int) (EX - stickerLayer.getX()));
            }

            //手动计算rect，按tileMode拉伸或平铺贴纸
            Rect dstR = new Rect(), srcRectLeft = new Rect(), destRectLeft = new Rect(), srcRect = new Rect(), destRect = new Rect(), srcRectRight = new Rect(), destRectRight = new Rect();
            // This pass draws only stickers not marked above the foreground, so strokes and text
            // paint over them. A tile mode other than 0, 1 or 2 draws nothing.
            for (int i = 0; i < stickerLayers.size(); i++) {
                if (stickerLayers.get(i).getSticker().isAboveFg()) {
                    continue;
                }
                CaptionStickerLayer stickerLayer = stickerLayers.get(i);
                Bitmap stickerBitmap = StickerBitmapLoader.getInstance().loadBitmap(templateItem, stickerLayer.getSticker().getDrawable().getFile());
                int tileMode = stickerLayer.getSticker().getDrawable().getTileMode();
                double tileStart = stickerLayer.getSticker().getDrawable().getTileStart();
                double tileEnd = stickerLayer.getSticker().getDrawable().getTileEnd();
                // tileStart and tileEnd split the source width into a left cap, a middle and a
                // right cap. realWidthRate is the share taken by the two caps. Example: 0.3 and
                // 0.7 give 0.6.
                double realWidthRate = 1 + tileStart - tileEnd;
                // Source-to-sticker height scale, also used on widths so the caps keep their
                // proportions.
                double aspectRatio = (double) stickerLayer.getHeight() / stickerBitmap.getHeight();
                // Width left for the middle part after both scaled caps. Example: a 100×50 source
                // at sticker height 100 gives scale 2, caps 100 × 0.6 × 2 = 120, so a 400-wide
                // sticker leaves 280.
                int stickerWidthCut = stickerLayer.getWidth() - (int) (stickerBitmap.getWidth() * realWidthRate * aspectRatio);
                switch (tileMode) {
                    // Mode 0 stretches the whole source into the sticker rectangle.
                    case 0:
                        dstR.set(stickerLayer.getX(), stickerLayer.getY(), stickerLayer.getX() + stickerLayer.getWidth(), stickerLayer.getY() + stickerLayer.getHeight());
                        canvas.drawBitmap(stickerBitmap, null, dstR, null);
                        break;
                    // Mode 1 draws both caps at scaled size and stretches the middle slice over
                    // the remaining width. In the example, the left cap covers 0–60, the middle
                    // 60–340 and the right cap 340–400.
                    case 1:
                        srcRectLeft.set(0, 0, (int) (stickerBitmap.getWidth() * tileStart), stickerBitmap.getHeight());
                        destRectLeft.set(stickerLayer.getX(), stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio), stickerLayer.getY() + stickerLayer.getHeight());
                        srcRect.set((int) (stickerBitmap.getWidth() * tileStart), 0, (int) (stickerBitmap.getWidth() * tileEnd), stickerBitmap.getHeight());
                        destRect.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio), stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + stickerWidthCut, stickerLayer.getY() + stickerLayer.getHeight());
                        srcRectRight.set((int) (stickerBitmap.getWidth() * tileEnd), 0, stickerBitmap.getWidth(), stickerBitmap.getHeight());
                        destRectRight.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + stickerWidthCut, stickerLayer.getY(), stickerLayer.getX() + stickerLayer.getWidth(), stickerLayer.getY() + stickerLayer.getHeight());
                        canvas.drawBitmap(stickerBitmap, srcRectLeft, destRectLeft, null);
                        canvas.drawBitmap(stickerBitmap, srcRect, destRect, null);
                        canvas.drawBitmap(stickerBitmap, srcRectRight, destRectRight, null);
                        break;
                    // Mode 2 repeats the middle slice at its scaled width and ends with a partial
                    // copy. The middleWidth > 0 check stops the loop when tileStart equals
                    // tileEnd.
                    case 2:
                        srcRectLeft.set(0, 0, (int) (stickerBitmap.getWidth() * tileStart), stickerBitmap.getHeight());
                        destRectLeft.set(stickerLayer.getX(), stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio), stickerLayer.getY() + stickerLayer.getHeight());
                        canvas.drawBitmap(stickerBitmap, srcRectLeft, destRectLeft, null);
                        srcRect.set((int) (stickerBitmap.getWidth() * tileStart), 0, (int) (stickerBitmap.getWidth() * (tileEnd)), stickerBitmap.getHeight());
                        int middleWidth = (int) (stickerBitmap.getWidth() * (tileEnd - tileStart) * aspectRatio);
                        int tmpStickerWidthCut = stickerWidthCut;
                        int counter = 0;
                        // Example: middleWidth 100 × 0.4 × 2 = 80. The remaining 280 goes to 200,
                        // 120 and then 40, which draws three full copies.
                        while (middleWidth > 0 && tmpStickerWidthCut > middleWidth) {
                            destRect.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + middleWidth * counter, stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + middleWidth * (counter + 1), stickerLayer.getY() + stickerLayer.getHeight());
                            canvas.drawBitmap(stickerBitmap, srcRect, destRect, null);
                            tmpStickerWidthCut -= middleWidth;
                            counter++;
                        }
                        // The partial copy takes only the matching share of the source middle.
                        // Example: 40 / (100 × 2) = 0.2, so source x runs from 30 to 50 and is
                        // drawn 40 wide.
                        srcRect.set((int) (stickerBitmap.getWidth() * tileStart), 0, (int) (stickerBitmap.getWidth() * (tileStart + tmpStickerWidthCut / (stickerBitmap.getWidth() * aspectRatio))), stickerBitmap.getHeight());
                        destRect.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + middleWidth * counter, stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + middleWidth * counter + tmpStickerWidthCut, stickerLayer.getY() + stickerLayer.getHeight());
                        canvas.drawBitmap(stickerBitmap, srcRect, destRect, null);

                        srcRectRight.set((int) (stickerBitmap.getWidth() * tileEnd), 0, stickerBitmap.getWidth(), stickerBitmap.getHeight());
                        // The right cap starts right after the full stickerWidthCut, whatever the
                        // tiling left behind.
                        destRectRight.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + stickerWidthCut, stickerLayer.getY(), stickerLayer.getX() + stickerLayer.getWidth(), stickerLayer.getY() + stickerLayer.getHeight());
                        canvas.drawBitmap(stickerBitmap, srcRectRight, destRectRight, null);
                        break;
                }
            }
            // Strokes are drawn before the main text so the fill covers their inner part. Each
            // stroke paint copies the text paint's size, flags, alpha and typeface, and
            // FILL_AND_STROKE also fills the glyph interior.
            for (int i = 0; i < strokeLayers.size(); i++) {
                TextPaint paintStroke = strokeLayers.get(i).strokePaint;
                paintStroke.setAntiAlias(true);
                paintStroke.setDither(true);
                paintStroke.setTextSize(paint.getTextSize());
                paintStroke.setFlags(paint.getFlags());
                paintStroke.setAlpha(paint.getAlpha());
                paintStroke.setTypeface(paint.getTypeface());
                paintStroke.setStyle(Paint.Style.FILL_AND_STROKE);
                paintStroke.setColor(Color.parseColor(strokeLayers.get(i).strokeParams.getTextColor()));
                // The stroke width is the full width. Example: 0.125 × 64 = 8, which is 4 per side
                // and matches the half-width padding counted earlier.
                paintStroke.setStrokeWidth(paint.getTextSize() * strokeLayers.get(i).strokeParams.getStrokeWidth());
                float strokeDx = (strokeLayers.get(i)).strokeParams.getDx() * fontSize;
                float strokeDy = (strokeLayers.get(i)).strokeParams.getDy() * fontSize;
                if (realLines == 1) {
                    if (alignTopOrBottom == ALIGN_TOP) {
                        // Each row is centred inside textWidth and shifted by the layer's dx and
                        // dy. Example of bottom alignment: maxLineNum 3 and realLines 1 move the
                        // text down two rows.
                        canvas.drawText(text, strokeDx + textX + (textWidth - paintStroke.measureText(text)) / 2.0f, strokeDy - fm.top + initialBaseline, paintStroke);
                    } else if (alignTopOrBottom == ALIGN_BOTTOM) {
                        //单行文字距离底部的行数
                        canvas.drawText(text, strokeDx + textX + (textWidth - paintStroke.measureText(text)) / 2.0f, strokeDy - fm.top + initialBaseline + (maxLineNum - realLines) * fontHeight, paintStroke);
                    }
                } else {
                    if (alignTopOrBottom == ALIGN_TOP) {
                        for (int j = 0; j < lines.size(); j++) {
                            // Row j is drawn j row heights (fontHeight) below the first baseline.
                            canvas.drawText(lines.get(j), strokeDx + textX + (textWidth - paintStroke.measureText(lines.get(j))) / 2.0f, strokeDy - fm.top + initialBaseline + j * fontHeight, paintStroke);
                        }
                    } else if (alignTopOrBottom == ALIGN_BOTTOM) {
                        for (int j = 0; j < lines.size(); j++) {
                            canvas.drawText(lines.get(j), strokeDx + textX + (textWidth - paintStroke.measureText(lines.get(j))) / 2.0f, strokeDy - fm.top + initialBaseline + j * fontHeight + (maxLineNum - realLines) * fontHeight, paintStroke);
                        }
                    }
                }

            }
            // The shadow scales with fontSize. When a shader exists the shadow is cleared again,
            // so shader-filled text has no shadow and its colour is not set.
            paint.setShadowLayer(shadowRadius * fontSize, shadowDx * fontSize, shadowDy * fontSize, Color.parseColor(shadowColor));
            paint.setShader(null);
            if (shader != null) {
                paint.clearShadowLayer();
                paint.setShader(shader);
            } else {
                paint.setColor(Color.parseColor(textColor));
            }
            // The highlight path draws the whole caption character by character on the first row's
            // baseline. It ignores wrapped lines and the bottom-alignment offset.
            if (templateItem.getForeground().getHighlightText() != null) {
                float x = textX + (textWidth - paint.measureText(text)) / 2.0f;
                float y = initialBaseline - paint.getFontMetrics().top;
                if (!text.isEmpty()) {
                    int mode = templateItem.getForeground().getHighlightText().getType();
                    int color2 = Color.parseColor(templateItem.getForeground().getHighlightText().getColor());
                    int color1 = Color.parseColor(textColor);
                    // The chance that each character gets the highlight colour in mode 1.
                    float chance = templateItem.getForeground().getHighlightText().getRandom();
                    // Mode 1 picks colours with Math.random, so two renders of the same caption
                    // can differ. Each character is advanced by its own measured width.
                    if (mode == 1) {
                        for (int i = 0; i < text.length(); i++) {
                            if ((float) Math.random() < chance) {
                                paint.setColor(color2);
                            } else {
                                paint.setColor(color1);
                            }
                            canvas.drawText(text.substring(i, i + 1), x, y, paint);
                            x += paint.measureText(text.substring(i, i + 1));
                        }
                    } else if (mode == 2) {
                        for (int i = 0; i < text.length(); i++) {
                            // Index entries match 1-based positions from the start or negative
                            // positions from the end. For "hello", i = 0 checks 1 and -5, and i =
                            // 4 checks 5 and -1. An index containing 1 and -1 highlights the first
                            // and last characters.
                            int order1 = i + 1, order2 = i - text.length();
                            if (templateItem.getForeground().getHighlightText().getIndex().contains(order1) || templateItem.getForeground().getHighlightText().getIndex().contains(order2)) {
                                paint.setColor(color2);
                            } else {
                                paint.setColor(color1);
                            }
                            canvas.drawText(text.substring(i, i + 1), x, y, paint);
                            x += paint.measureText(text.substring(i, i + 1));
                        }
                    }
                }
            } else {
                // The plain fill uses the same row and alignment positions as the strokes, without
                // the stroke dx and dy offsets.
                if (realLines == 1) {
                    if (alignTopOrBottom == ALIGN_TOP) {
                        canvas.drawText(text, textX + (textWidth - paint.measureText(text)) / 2.0f, initialBaseline - paint.getFontMetrics().top, paint);
                    } else if (alignTopOrBottom == ALIGN_BOTTOM) {
                        canvas.drawText(text, textX + (textWidth - paint.measureText(text)) / 2.0f, initialBaseline - paint.getFontMetrics().top + (maxLineNum - realLines) * fontHeight, paint);
                    }
                } else {
                    if (alignTopOrBottom == ALIGN_TOP) {
                        for (int j = 0; j < lines.size(); j++) {
                            canvas.drawText(lines.get(j), textX + (textWidth - paint.measureText(lines.get(j))) / 2.0f, initialBaseline - paint.getFontMetrics().top + j * fontHeight, paint);
                        }
                    } else if (alignTopOrBottom == ALIGN_BOTTOM) {
                        for (int j = 0; j < lines.size(); j++) {
                            canvas.drawText(lines.get(j), textX + (textWidth - paint.measureText(lines.get(j))) / 2.0f, initialBaseline - paint.getFontMetrics().top + j * fontHeight + (maxLineNum - realLines) * fontHeight, paint);
                        }
                    }
                }
            }
            //绘制位于文字上方的贴纸
            if (!text.isEmpty()) {
                // Stickers marked above the foreground are drawn last, over strokes and text,
                // using the same cap and tile geometry as the back pass.
                for (int i = 0; i < stickerLayers.size(); i++) {
                    if (!stickerLayers.get(i).getSticker().isAboveFg()) {
                        continue;
                    }
                    CaptionStickerLayer stickerLayer = stickerLayers.get(i);
                    Bitmap stickerBitmap = StickerBitmapLoader.getInstance().loadBitmap(templateItem, stickerLayer.getSticker().getDrawable().getFile());
                    int mode = stickerLayer.getSticker().getDrawable().getTileMode();
                    double tileStart = stickerLayer.getSticker().getDrawable().getTileStart();
                    double tileEnd = stickerLayer.getSticker().getDrawable().getTileEnd();
                    double realWidthRate = 1 + tileStart - tileEnd;
                    double aspectRatio = (double) stickerLayer.getHeight() / stickerBitmap.getHeight();
                    int stickerWidthCut = stickerLayer.getWidth() - (int) (stickerBitmap.getWidth() * realWidthRate * aspectRatio);
                    // These rectangles are allocated fresh for each front sticker, unlike the back
                    // pass, which reuses one set for all stickers.
                    Rect srcRectLeft2 = new Rect(), destRectLeft2 = new Rect(), srcRect2 = new Rect(), destRect2 = new Rect(), srcRectRight2 = new Rect(), destRectRight2 = new Rect(), dstR2 = new Rect();
                    switch (mode) {
                        case 0:
                            dstR2.set(stickerLayer.getX(), stickerLayer.getY(), stickerLayer.getX() + stickerLayer.getWidth(), stickerLayer.getY() + stickerLayer.getHeight());
                            canvas.drawBitmap(stickerBitmap, null, dstR2, null);
                            break;
                        case 1:
                            srcRectLeft2.set(0, 0, (int) (stickerBitmap.getWidth() * tileStart), stickerBitmap.getHeight());
                            destRectLeft2.set(stickerLayer.getX(), stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio), stickerLayer.getY() + stickerLayer.getHeight());
                            srcRect2.set((int) (stickerBitmap.getWidth() * tileStart), 0, (int) (stickerBitmap.getWidth() * tileEnd), stickerBitmap.getHeight());
                            destRect2.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio), stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + stickerWidthCut, stickerLayer.getY() + stickerLayer.getHeight());
                            srcRectRight2.set((int) (stickerBitmap.getWidth() * tileEnd), 0, stickerBitmap.getWidth(), stickerBitmap.getHeight());
                            destRectRight2.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + stickerWidthCut, stickerLayer.getY(), stickerLayer.getX() + stickerLayer.getWidth(), stickerLayer.getY() + stickerLayer.getHeight());
                            canvas.drawBitmap(stickerBitmap, srcRectLeft2, destRectLeft2, null);
                            canvas.drawBitmap(stickerBitmap, srcRect2, destRect2, null);
                            canvas.drawBitmap(stickerBitmap, srcRectRight2, destRectRight2, null);
                            break;
                        case 2:
                            srcRectLeft2.set(0, 0, (int) (stickerBitmap.getWidth() * tileStart), stickerBitmap.getHeight());
                            destRectLeft2.set(stickerLayer.getX(), stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio), stickerLayer.getY() + stickerLayer.getHeight());
                            canvas.drawBitmap(stickerBitmap, srcRectLeft2, destRectLeft2, null);
                            srcRect2.set((int) (stickerBitmap.getWidth() * tileStart), 0, (int) (stickerBitmap.getWidth() * (tileEnd)), stickerBitmap.getHeight());
                            int middleWidth = (int) (stickerBitmap.getWidth() * (tileEnd - tileStart) * aspectRatio);
                            int tmpStickerWidthCut = stickerWidthCut;
                            int counter = 0;
                            while (middleWidth > 0 && tmpStickerWidthCut > middleWidth) {
                                destRect2.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + middleWidth * counter, stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + middleWidth * (counter + 1), stickerLayer.getY() + stickerLayer.getHeight());
                                canvas.drawBitmap(stickerBitmap, srcRect2, destRect2, null);
                                tmpStickerWidthCut -= middleWidth;
                                counter++;
                            }
                            srcRect2.set((int) (stickerBitmap.getWidth() * tileStart), 0, (int) (stickerBitmap.getWidth() * (tileStart + tmpStickerWidthCut / (stickerBitmap.getWidth() * aspectRatio))), stickerBitmap.getHeight());
                            destRect2.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + middleWidth * counter, stickerLayer.getY(), stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + middleWidth * counter + tmpStickerWidthCut, stickerLayer.getY() + stickerLayer.getHeight());
                            canvas.drawBitmap(stickerBitmap, srcRect2, destRect2, null);

                            srcRectRight2.set((int) (stickerBitmap.getWidth() * tileEnd), 0, stickerBitmap.getWidth(), stickerBitmap.getHeight());
                            destRectRight2.set(stickerLayer.getX() + (int) (stickerBitmap.getWidth() * tileStart * aspectRatio) + stickerWidthCut, stickerLayer.getY(), stickerLayer.getX() + stickerLayer.getWidth(), stickerLayer.getY() + stickerLayer.getHeight());
                            canvas.drawBitmap(stickerBitmap, srcRectRight2, destRectRight2, null);
                            break;
                    }

                }
            }

            // Appends the path returned by saveBitmap, so index i of the result matches caption i.
            captionBitmapList.add(saveBitmap(context, orderId, bitmap, bIndex));
            // Frees the pixels right after the write. Each caption gets its own width ×
            // bitmapHeight ARGB_8888 bitmap; for example, 1080 × 176 × 4 bytes is about 760 KB.
            bitmap.recycle();

            bIndex++;
        }
        // One entry per caption handled: a file path, or null for empty text.
        return captionBitmapList;
    }
}
