/*
 * Copies each classpath resource named by an Asset annotation into a folder under the app files
 * directory and loads it into the annotated static field as a Typeface or Bitmap. Each copy is
 * named after this class, the field and the MD5 of the resource bytes, so a later init rewrites a
 * file only when the bundled bytes change. Files from removed fields or duplicate copies are
 * deleted in the same pass. The asset fields stay null until init succeeds, and cleanup sets them
 * back to null while leaving the files for the next init.
 */
package com.selrelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.selrelix.utils.DigestUtils;
import com.selrelix.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class SelreLixAssetsManager {

    private static final String TAG = SelreLixAssetsManager.class.getSimpleName();

    public static final int COLOR_BANNER_BACKGROUND = -14408154;
    public static final int COLOR_LOGO_ICON = -5531026;
    public static final int COLOR_LOGO_FEET = -1;
    public static final int COLOR_LOGO_HERE = -3492222;
    public static final int COLOR_EMPTY_LIST_TEXT = -8816521;
    public static final int COLOR_PULL_TO_REFRESH_TEXT = -6974576;
    public static final int COLOR_MAP_PIN = -11710641;
    public static final int COLOR_MAP_BORDER = -3158065;
    public static final int COLOR_TAB_BAR_BACKGROUND = -1782125;
    public static final int COLOR_TAB_INDICATOR = -4610185;
    public static final int COLOR_TAB_LABEL_ACTIVE = -14408154;
    public static final int COLOR_TAB_LABEL_INACTIVE = -6780574;
    public static final int COLOR_SHOW_OFFERS = -5200501;
    public static final int COLOR_HELP_HEADER_BACKGROUND = -13092037;
    public static final int COLOR_NOT_IN_RANGE_HEADER_BACKGROUND = -6188945;
    public static final int COLOR_OFFERS_BACKGROUND = -1381402;
    public static final int COLOR_OFFER_LOCATION_NAME = -10591389;
    public static final int COLOR_OFFER_LOCATION_ADDRESS = -4145479;
    public static final int COLOR_OFFER_LOCATION_DISTANCE = -7630961;
    public static final int COLOR_OFFER_ITEM_TYPE = -5529987;
    public static final int COLOR_OFFER_ITEM_INFO = -3819888;
    public static final int COLOR_OFFER_ITEM_AMOUNT = -4610185;
    public static final int COLOR_OFFER_CLAIMABLE_LOCATION_NAME = -2235164;
    public static final int COLOR_OFFER_CLAIMABLE_ITEM_AMOUNT = -3229044;
    public static final int COLOR_OFFER_I_WANT_THIS = -1;
    public static final int COLOR_OFFER_ITEM_GOTO_AND_CLAIM = -4212829;

    /**
     * In an English locale, DISTANCE_FORMAT turns 1234.56 into "1,234.6", and REWARD_FORMAT turns
     * 1500 into "1,500", rounding half to even.
     */
    public static final DecimalFormat DISTANCE_FORMAT = new DecimalFormat("#,##0.0");
    public static final DecimalFormat REWARD_FORMAT = new DecimalFormat("#,##0");

    /**
     * Each annotated field is null until init reads the named resource into it, and cleanup resets
     * it to null.
     */
    @Asset(filename = "fonts/aller.ttf")
    public static Typeface FONT_ALLER;

    @Asset(filename = "fonts/aller-bold.ttf")
    public static Typeface FONT_ALLER_BOLD;

    @Asset(filename = "fonts/selrelix.ttf")
    public static Typeface FONT_SELRELIX;

    @Asset(filename = "fonts/selrelix-symbols.ttf")
    public static Typeface FONT_SELRELIX_SYMBOLS;

    @Asset(filename = "fonts/amble.ttf")
    public static Typeface FONT_AMBLE;

    @Asset(filename = "fonts/santana-bold.ttf")
    public static Typeface FONT_SANTANA_BOLD;

    @Asset(filename = "fonts/open-sans.ttf")
    public static Typeface FONT_OPEN_SANS;

    @Asset(filename = "fonts/economica-bold.ttf")
    public static Typeface FONT_ECONOMICA_BOLD;

    @Asset(filename = "images/help-1.png")
    public static Bitmap BITMAP_HELP_1;

    @Asset(filename = "images/help-2.png")
    public static Bitmap BITMAP_HELP_2;

    @Asset(filename = "images/help-3.png")
    public static Bitmap BITMAP_HELP_3;

    @Asset(filename = "images/help-4.png")
    public static Bitmap BITMAP_HELP_4;

    @Asset(filename = "images/details-background.png")
    public static Bitmap BITMAP_DETAILS_BACKGROUND;

    @Asset(filename = "images/header-divider.png")
    public static Bitmap BITMAP_HEADER_DIVIDER;

    @Asset(filename = "images/offer-item-background.png")
    public static Bitmap BITMAP_OFFER_ITEM_BACKGROUND;

    @Asset(filename = "images/offer-item-claim-background.png")
    public static Bitmap BITMAP_OFFER_ITEM_CLAIM_BACKGROUND;

    /**
     * Reads every Asset resource, writes it to disk only if the stored copy is missing, empty or
     * has another digest, then loads it into its field. Any failure ends as a SelreLixException,
     * and fields handled before the failure keep their new values.
     */
    public static void init(final Context context) {
        try {
            File applicationDir = context.getFilesDir();
            File assetDir = new File(applicationDir, SelreLix.PACKAGE_NAME);
            // A plain file with the folder's name would make mkdir fail, so it is deleted first.
            if (assetDir.exists() && !assetDir.isDirectory()) {
                assetDir.delete();
            }
            if (!assetDir.exists()) {
                assetDir.mkdir();
            }
            // Maps a field name to the copy already on disk from an earlier init; after the field
            // loop only entries for fields that no longer exist remain.
            Map<String, File> assets = new HashMap<>();
            String prefix = TAG + "-";
            for (File file : assetDir.listFiles()) {
                final String filename = file.getName();
                if (filename.startsWith(prefix)) {
                    // A name this method wrote splits into exactly three parts while neither the
                    // field name nor the digest holds a hyphen; any other name with the prefix is
                    // deleted.
                    final String[] parts = filename.split("-");
                    if (parts.length != 3) {
                        file.delete();
                    } else {
                        String portion = parts[1];
                        // When two files claim the same field, the first one listed is kept and
                        // the rest are deleted.
                        if (assets.containsKey(portion)) {
                            file.delete();
                        } else {
                            assets.put(portion, file);
                        }
                    }
                }
            }
            for (Field field : SelreLixAssetsManager.class.getDeclaredFields()) {
                Asset asset = field.getAnnotation(Asset.class);
                if (asset != null) {
                    final String assetName = field.getName();
                    String assetFilename = asset.filename();
                    // A relative resource name resolves against this class's package, so
                    // "fonts/aller.ttf" is read from com/selrelix/assets/fonts/aller.ttf.
                    byte[] content = IoUtils.readBytes(SelreLixAssetsManager.class.getResourceAsStream("assets/" + assetFilename));
                    // A missing resource stops init at once, leaving later fields unloaded and
                    // stale files in place.
                    if (content == null) {
                        throw new SelreLixException("Asset " + assetFilename + " not found.");
                    }
                    String md5 = DigestUtils.md5(content);
                    // For example: SelreLixAssetsManager-FONT_ALLER-<md5 of the bytes>.
                    final String filename = TAG + "-" + assetName + "-" + md5;
                    File assetFile = assets.get(assetName);
                    // For example, if fonts/aller.ttf is replaced in the bundle, its MD5 changes,
                    // the stored name no longer matches, and the old file is deleted before the
                    // new bytes are written.
                    final boolean changed = assetFile == null || assetFile.length() == 0 || !filename.equals(assetFile.getName());
                    if (changed) {
                        if (assetFile != null) {
                            assetFile.delete();
                        }
                        assetFile = new File(assetDir, filename);
                        FileOutputStream output = new FileOutputStream(assetFile);
                        output.write(content);
                        output.close();
                        SelreLix.logWithTag(TAG, "Asset {} updated.", assetName);
                    } else {
                        SelreLix.logWithTag(TAG, "Asset {} not changed.", assetName);
                    }
                    // Taking out the matched entry is what keeps this field's current file from
                    // the final delete loop.
                    assets.remove(assetName);
                    Class<?> cls = field.getType();
                    // The field type picks the loader; a field of any other type gets its file
                    // written but is left unset.
                    if (Typeface.class.isAssignableFrom(cls)) {
                        field.set(null, Typeface.createFromFile(assetFile));
                    } else if (Bitmap.class.isAssignableFrom(cls)) {
                        // BitmapFactory returns null for bytes it cannot decode, so the field can
                        // end up null without an exception.
                        field.set(null, BitmapFactory.decodeFile(assetFile.getAbsolutePath()));
                    }
                }
            }
            for (File file : assets.values()) {
                file.delete();
            }
        } catch (SelreLixException exc) {
            throw exc;
        } catch (Exception exc) {
            throw new SelreLixException(exc);
        }
    }

    /**
     * Drops the references to the loaded fonts and bitmaps; errors from set are ignored so every
     * other field is still cleared.
     */
    public static void cleanup() {
        for (Field field : SelreLixAssetsManager.class.getDeclaredFields()) {
            Asset asset = field.getAnnotation(Asset.class);
            if (asset != null) {
                try {
                    field.set(null, null);
                } catch (Exception exc) {
                }
            }
        }
    }

    /**
     * Runtime retention is what lets getAnnotation find the annotation during init.
     */
    @Inherited
    @Target({ ElementType.FIELD })
    @Retention(RetentionPolicy.RUNTIME)
    private @interface Asset {

        // Path relative to the assets folder beside this class on the classpath.
        String filename();

    }

}
