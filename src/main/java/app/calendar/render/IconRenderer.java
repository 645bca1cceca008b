/*
 * Lays out and draws a day cell's event icons in a row. drawIcons gathers the de-duplicated icons
 * and adds a diary icon and a leading thumbnail when the layout calls for them. It then sizes a
 * square slot from the inner cell size and the icon count, places each slot by the marker style,
 * and hands it to drawVectorIcon or, for the thumbnail, to drawBitmapIcon. Both drawers return the
 * size they used or null, and drawIcons advances a horizontal margin by that size so later icons
 * move along the row. The two listeners given at construction are handed to every drawable and to
 * the thumbnail bitmap load.
 */
package app.calendar.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.quatefen.sdk_ui.model.EventIcon;

import app.astro.BitmapCache;
import app.astro.DimensionConverter;
import app.astro.ImageLoader;
import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;
import app.calendar.view2.EventIconItem;
import app.effect.TextOffsets;
import app.icon.EventIconDrawable;
import app.theme.ThemeManager;
import app.util.LocaleUtils;

import db.ImageDisplayMode;
import db.MonthHeaderPosition;
import db.TitleDisplayMode;

import java.util.ArrayList;
import java.util.List;

/**
 * イベントアイコンを表示する.
 */
public class IconRenderer implements Renderer {
    /**
     * One instance is shared by every drawable made here, as its render listener, and by every
     * thumbnail bitmap load, across all cells this renderer draws.
     */
    final private ImageLoader.DisplayListener displayListener;
    final private EventIconDrawable.IconListener iconListener;

    /**
     * @param displayListener ビットマップ遅延描画用リスナ
     * @param iconListener アイコン描画用リスナ
     */
    public IconRenderer(ImageLoader.DisplayListener displayListener, EventIconDrawable.IconListener iconListener) {
        super();
        this.displayListener = displayListener;
        this.iconListener = iconListener;
    }

    /**
     * Draws one non-thumbnail icon into a square of iconSize. When rightAlign is set, columnLeft
     * is the square's right edge. Returns the drawn size for the caller's margin, or null when the
     * item is null or has neither a mark nor a displayable image.
     */
    public Float drawVectorIcon(Context context, Canvas canvas, MonthLayout ly, EventIconItem iconItem, float columnLeft, float rowTop, float iconSize, float maxTextWidth, boolean rightAlign) {
        if(iconItem == null) {
            return null;
        }

        DimensionConverter metrics = new DimensionConverter(context);

        // Marked items shrink by 1.5dp on each side and move down by twice that; e.g. if
        // dpToPx(1.5f) gives 3px, a 40px icon becomes 34px and starts 6px lower.
        float ofsW = iconItem.isMarked() ? metrics.dpToPx(1.5f) : 0;
        float ofsH = ofsW;

        iconSize = iconSize - 2 * ofsW;
        rowTop = rowTop + 2 * ofsH;

        // With right alignment columnLeft arrives as the right edge, so the left edge is found by
        // subtracting the already reduced size.
        if(rightAlign) {
            columnLeft = columnLeft - iconSize;
        }

        final EventIconDrawable iv = new EventIconDrawable(
                context,
                ThemeManager.getInstance().getController(),
                ly.colorScheme
        );
        iv.setBounds((int)(columnLeft), (int) (rowTop), (int) (columnLeft + iconSize), (int) (rowTop + iconSize));
        iv.setRenderListener(displayListener);
        iv.setCallback(iconListener);

        // Marks take precedence: a marked item is drawn as its mark even if it also has a
        // displayable image.
        if(iconItem.isMarked()) {
            Paint tmp = new Paint();
            TextOffsets.getSkewOffset(context, tmp, LocaleUtils.isCjk(context));

            iv.setCompact(true);
            iv.setShowBackground(false);

            // 描画Drawableを設定する
            iv.setMark(iconItem.mark);

            // ディスプレイ描画
            iv.draw(canvas);
            // Both drawing branches return the reduced size, which drawIcons adds to its running
            // margin.
            return iconSize;
        } else if(iconItem.hasDisplayableImage()) {
            // 画像アイコン
            iv.setCompact(true);
            iv.setShowBackground(false);
            iv.setIcon(iconItem.icon);

            // ディスプレイ描画
            iv.draw(canvas);
            return iconSize;
        }
        // null tells drawIcons that nothing was drawn, so its margin does not advance, though the
        // slot still counts toward the returned total.
        return null;
    }

    /**
     * アイコン表示を行う.
     * @param events イベントModel
     * @param ly 月描画Layout
     * @param dateRect 日付描画領域
     * @param date 対象日付
     * @return 描画したアイコン数
     */
    public int drawIcons(Context context, Canvas canvas, DayEvents events, MonthLayout ly, RectF dateRect, int date) {
        // 文字間（パディング）幅
        float padding = ly.metrics.dpToPx(12);
        // 日付領域
        float columnWidth = ly.getCellWidthInner();
        float rowHeight = ly.getCellHeightInner();
        // A null events gives an empty list, so the steps below run without a day model.
        List<EventIconItem> iconItems = (events == null ? new ArrayList<EventIconItem>() : EventIconItem.removeDuplicates(events.icons));

        // view.type=iconの場合のみ、Diaryを追加する
        if(ly.displayStyle.equals(TitleDisplayMode.ICON) && events != null && events.hasDiary) {
            // The diary icon is appended after the day's own icons and uses the layout's diary
            // mark resource.
            EventIcon eventIcon = new EventIcon("diary", ly.diaryMarkResource);
            iconItems.add(new EventIconItem(eventIcon));
        }

        int iconCnt;
        // The DISAPPEAR marker style draws nothing and returns 0, even though the list was already
        // built above.
        if (ly.markerStyle.equals(MonthHeaderPosition.DISAPPEAR)) {
            return 0;
        }
        int offset = 0;

        if(ly.decorStyle.equals(ImageDisplayMode.THUMBNAIL) && events != null && !TextUtils.isEmpty(events.markText)) {
            // サムネイルを先頭に追加する.
            EventIcon eventIcon = new EventIcon(events.markText);
            // Inserting at index 0 shifts the event icons one slot on; offset 1 tells the loop
            // that only slot 0 is the thumbnail and must go through drawBitmapIcon.
            iconItems.add(0, new EventIconItem(eventIcon));
            offset = 1;
        }

        // iconCnt includes the thumbnail and diary entries, so it is the full number of slots to
        // fit.
        if ((iconCnt = iconItems.size()) > 0) {
            float iconW;
            float iconH;
            float iconSize;
            float gap = ly.metrics.dpToPx(2);

            iconW = columnWidth - gap;
            iconH = rowHeight - gap;

            // 縦横いずれか小さい方向に合わせる(正方形にする)
            iconSize = Math.min(iconW, iconH);
            // The divisor is at least 1.8, so a single icon takes at most about 55% of the square;
            // e.g. with a 60px square and 3 icons the slot is 20px, and with 1 icon it is 60/1.8 ≈
            // 33.3px.
            iconSize = iconSize / Math.max(1.8f, iconCnt);

            // The enlarged layout recomputes the slot from the same square with a floor of 2.2,
            // which gives smaller icons when there are only one or two.
            if(ly.enlargeSelected) {
                iconSize = Math.min(iconW, iconH) / Math.max(2.2f, iconCnt);
            }

            // 表示する最大件数
            int maxCount = iconCnt;
            // When the slot is below the 12dp padding, the count steps down from max(2, iconCnt),
            // using the width alone, until iconW/count reaches the padding; that count becomes
            // maxCount. E.g. iconW 40px, padding 24px and 5 icons: 8, 10, 13.3 and 20 are all too
            // small, and 40/1 fits, so one 40px icon is drawn. If no count fits, maxCount stays
            // iconCnt and iconSize ends as iconW.
            if (iconSize < padding) {
                for (int count = Math.max(2, iconCnt); count > 0; count--) {
                    iconSize = iconW / count;
                    if (!(iconSize < padding)) {
                        maxCount = count;
                        break;
                    }
                }
            }

            // CENTER centres the whole row; CENTER_ONE centres a single icon, and the loop stops
            // after the first slot.
            boolean markerStyleCenter = ly.markerStyle.equals(MonthHeaderPosition.CENTER);
            boolean markerStyleSymbol = ly.markerStyle.equals(MonthHeaderPosition.CENTER_ONE);

            int k = 0;
            float iconMarginHorizontal = 0;

            for (int i = 0; i < maxCount; i++) {
                try {
                    // maxCount can exceed the list size: with one icon the reduction loop starts
                    // at 2. This guard stops at the end of the list.
                    if (iconItems.size() <= i) {
                        break;
                    }
                    final EventIconItem targetIcon = iconItems.get(i);
                    float targetSize = iconSize;
                    // Marked items are capped at 45% of the available width; e.g. with iconW 50px
                    // and a 33px slot, the mark gets 22.5px.
                    if(targetIcon.isMarked()) {
                        targetSize = Math.min(iconSize, 0.45f * iconW);
                    }
                    // drawSize leaves a gap inside the slot and is truncated to int when it is
                    // passed to the drawers.
                    float drawSize = targetSize - gap;
                    // X軸方向セル幅（日付セル幅から）最大テキスト幅を計算.
                    float maxTextWidth = columnWidth / maxCount - gap;

                    // In the default placement columnLeft is a right edge. It starts one gap
                    // inside the cell's right side and moves left by each drawn size plus a gap,
                    // and rowTop puts the slot's bottom on the inner bottom.
                    float columnLeft = dateRect.left + columnWidth - iconMarginHorizontal - gap;
                    float rowTop = dateRect.top + rowHeight - targetSize;

                    if(ly.enlargeSelected) {
                        // Centres the row of maxCount icons plus the gaps between them; e.g. width
                        // 60, 2 icons of 20 and gap 2 give (60-42)/2 = 9px, and the second icon
                        // starts at 9 + 22 = 31px.
                        columnLeft = dateRect.left + (columnWidth - (maxCount * drawSize + (maxCount - 1) * gap)) / 2 + iconMarginHorizontal;
                        // With two icons they are pushed down by a fifth of their size; with three
                        // or more, rowTop keeps the default bottom alignment.
                        if(iconCnt == 1) {
                            // 1件の場合の配置
                            rowTop = dateRect.top + rowHeight - targetSize - gap;
                        } else if(iconCnt == 2) {
                            // 2件の場合の特殊配置
                            rowTop = dateRect.top + rowHeight - targetSize + (targetSize * 0.2f * (iconCnt - 1)) - gap;
                        }
                    } else if(markerStyleCenter || markerStyleSymbol) {
                        // The centred styles put the icon's centre at 1/1.6, or 62.5%, of the
                        // inner height.
                        rowTop = dateRect.top + rowHeight / 1.6f - drawSize / 2;
                        if(markerStyleSymbol) {
                            // CENTER_ONE centres one icon horizontally and ignores the margin.
                            columnLeft = dateRect.left + columnWidth / 2 - drawSize / 2;
                        } else {
                            columnLeft = dateRect.left + (columnWidth - (maxCount * drawSize + (maxCount - 1) * gap)) / 2 + iconMarginHorizontal;
                        }
                    }

                    // Only the default placement passes a right edge, so only it asks the drawers
                    // to subtract the width.
                    boolean rightAlign = !markerStyleCenter && !markerStyleSymbol && !ly.enlargeSelected;
                    Float drawW;
                    // Slot 0 goes to drawBitmapIcon only when a thumbnail was inserted; every
                    // other slot takes the drawable path.
                    if(offset == 0 || i != 0) {
                        // Off the main thread, the icon's preset resource or custom URI is first
                        // requested from BitmapCache at 96x96 with no listener; on the main thread
                        // this step is skipped.
                        if(targetIcon.hasDisplayableImage() && !Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                            // キャッシュを保持させておく
                            EventIcon icon = targetIcon.icon;
                            if (icon.presetIcon != null) {
                                BitmapCache.getInstance().loadResourceBitmap(icon.presetIcon.resourceId, 96, 96, Bitmap.Config.ARGB_8888, true, null);
                            } else if (icon.customIcon != null) {
                                BitmapCache.getInstance().loadUriBitmap(Uri.parse(icon.customIcon.name), 96, 96, Bitmap.Config.ARGB_8888, true, null);
                            }
                        }

                        drawW = drawVectorIcon(context, canvas, ly, targetIcon, columnLeft, rowTop, (int) drawSize, maxTextWidth, rightAlign);
                    } else {
                        // サムネイル画像
                        drawW = drawBitmapIcon(context, canvas, ly, targetIcon, columnLeft, rowTop, (int) drawSize, maxTextWidth, rightAlign);
                    }
                    // k counts every slot attempted, including those whose drawer returned null,
                    // and it is the value returned.
                    ++k;
                    if (drawW != null) {
                        iconMarginHorizontal += drawW + gap;
                    }
                    if(markerStyleSymbol) {
                        break;
                    }
                } catch (IndexOutOfBoundsException e) {
                    // An index error in one slot is printed and that slot is skipped, so the
                    // remaining slots still draw.
                    e.printStackTrace();
                }
            }
            return k;
        }
        return 0;
    }

    /**
     * Draws the thumbnail slot as a bitmap scaled to cover the square and clipped to it. Returns
     * the size used, or null when the item is null, is marked or has no displayable image, or when
     * its bitmap is missing or recycled.
     */
    public Float drawBitmapIcon(Context context, Canvas canvas, MonthLayout ly, EventIconItem iconItem, float columnLeft, float rowTop, float iconSize, float maxTextWidth, boolean rightAlign) {
        if(iconItem == null) {
            return null;
        }

        float ofsW = 0;
        float ofsH = 0;
        if(iconItem.isMarked()) {
            // マーク表示は対象外
            return null;
        }

        iconSize = iconSize - 2 * ofsW;
        rowTop = rowTop + 2 * ofsH;

        if(rightAlign) {
            columnLeft = columnLeft - iconSize;
        }

        int iconLeft = (int)(columnLeft);
        int iconTop = (int)(rowTop);
        int iconRight = (int) (columnLeft + iconSize);
        int iconBottom = (int) (rowTop + iconSize);
        // w and h come from truncated edges, so they can differ from iconSize by a pixel.
        int w = iconRight - iconLeft;
        int h = iconBottom - iconTop;


        if(iconItem.hasDisplayableImage()) {
            // 画像アイコン
            int rw = Math.round(w * 2.0f);   // 200% bounds
            // The bitmap is requested at twice the slot size, in RGB_565, under the item's icon
            // key, with displayListener passed to the load.
            int rh = Math.round(h * 2.0f);  // 200% bounds
            String uri = iconItem.getIconKey();

            // ビットマップ取得
            final Bitmap bmp = BitmapCache.getInstance().loadUriBitmap(Uri.parse(uri), rw, rh, Bitmap.Config.RGB_565, true, displayListener);
            // A null or recycled bitmap draws nothing on this pass and returns null.
            if (bmp != null && !bmp.isRecycled()) {
                // fit-center
                float scale = (float)Math.min(w, h) / (float)Math.min(bmp.getWidth(), bmp.getHeight());
                int left = iconLeft + Math.round((w - Math.round(bmp.getWidth() * scale)) / 2f);
                int top = Math.round(iconTop + (h - Math.round(bmp.getHeight() * scale)) / 2f);

                // Restoring in finally keeps the clip from carrying over into later drawing on
                // this canvas, even if drawing throws.
                canvas.save();
                try {
                    canvas.clipRect(iconLeft, iconTop, iconRight, iconBottom);

                    Matrix matrix = new Matrix();
                    matrix.reset();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(left, top);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    canvas.drawBitmap(bmp, matrix, paint);
                } finally {
                    canvas.restore();
                }
                return iconSize;
            }
        }
        return null;
    }

    @Override
    public boolean draw(Context context, Canvas canvas, DayEvents events, MonthLayout ly, RectF dateRect, int date) {
        // Success means at least one slot was attempted.
        return drawIcons(context, canvas, events, ly, dateRect, date) > 0;
    }
}
