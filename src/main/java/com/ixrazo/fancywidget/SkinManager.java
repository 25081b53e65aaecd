/*
 * Picks the images for a widget drawn through RemoteViews: the background, the clock digits and
 * the weather icons. Each image comes from a skin folder on external storage when a matching PNG
 * exists there, and from a bundled drawable otherwise. Skin ids, the background alpha and the
 * names of cached faded backgrounds are all read from PreferenceStore. Paths are built under
 * external storage from PreferenceStore.DATA_DIR_BASE plus "clockskins/", "weatherskins/" or
 * "cache". applyBackgroundAlpha writes faded copies into the cache and records their names, which
 * setBackgroundImageView then tries first. clearAlphaBitmap deletes the files named under those
 * same keys.
 */
package com.ixrazo.fancywidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds no image state of its own, so every call re-reads preferences and checks the file system
 * again, and a changed skin or alpha shows up on the next call.
 */
public class SkinManager {

    private Context mContext = null;
    /**
     * Created once per SkinManager and used as the only source of skin ids, the alpha percentage
     * and the cached background file names.
     */
    private PreferenceStore mPrefStore = null;

    public SkinManager(Context context) {
        mContext = context;
        mPrefStore = new PreferenceStore(mContext);
    }

    /**
     * Chooses a file from the skin or the cache when external storage is mounted and one is found.
     * Otherwise it uses one of four drawables chosen by size and orientation; for example, small
     * and landscape with no files gives R.drawable.base_small_land.
     */
    public void setBackgroundImageView(RemoteViews views, boolean isSmallSize) {
        Uri fileUri = null;
        boolean isLandscapeMode = WidgetUtils.isLandscapeMode(mContext);
        // When storage is not mounted, fileUri stays null and only the bundled drawable can be
        // used.
        if (WidgetUtils.isExtStorageMounted() == true) {
            String skinId = mPrefStore.getClockSkin();
            File skinDir = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + "clockskins/" + skinId);
            File cacheDir = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + "cache");
            fileUri = getBackgroundImageUri(cacheDir, skinDir, isSmallSize, isLandscapeMode);
        }

        if (fileUri == null) {
            if (isSmallSize == false) {
                views.setImageViewResource(R.id.base, !isLandscapeMode ? R.drawable.base : R.drawable.base_land);
            } else {
                views.setImageViewResource(R.id.base, !isLandscapeMode ? R.drawable.base_small : R.drawable.base_small_land);
            }
        } else {
            // The Uri was parsed from a bare absolute path, so it carries no scheme.
            views.setImageViewUri(R.id.base, fileUri);
        }
    }

    /**
     * Tries three candidates in order and returns the first that exists, or null. First comes the
     * cached faded copy named under the slot's preference key. Next comes the slot's own skin file
     * (base.png, base_land.png, base_small.png or base_small_land.png). Last comes the skin's
     * base.png, except in the normal portrait slot, where base.png is already the slot file.
     */
    private Uri getBackgroundImageUri(File cacheDir, File skinDir, boolean isSmallSize, boolean isLandscapeMode) {
        Uri fileUri = null;
        if (isSmallSize == false) {
            if (isLandscapeMode == false) {
                String fileName = mPrefStore.getBackground(PreferenceStore.KEY_BG_NORMAL);
                // A null or empty stored name means no faded copy was recorded for this slot, so
                // the cache is not checked.
                if (fileName != null && fileName.length() > 0) {
                    File bgFile = new File(cacheDir, fileName);
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }

                if (fileUri == null) {
                    File bgFile = new File(skinDir, "base.png");
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }
            } else {
                String fileName = mPrefStore.getBackground(PreferenceStore.KEY_BG_LAND);
                if (fileName != null && fileName.length() > 0) {
                    File bgFile = new File(cacheDir, fileName);
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }

                if (fileUri == null) {
                    File bgFile = new File(skinDir, "base_land.png");
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }

                // Landscape falls back to the portrait base.png when the skin has no
                // base_land.png.
                if (fileUri == null) {
                    File bgFile = new File(skinDir, "base.png");
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }
            }
        } else {
            if (isLandscapeMode == false) {
                String fileName = mPrefStore.getBackground(PreferenceStore.KEY_BG_SMALL);
                if (fileName != null && fileName.length() > 0) {
                    File bgFile = new File(cacheDir, fileName);
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }

                if (fileUri == null) {
                    File bgFile = new File(skinDir, "base_small.png");
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }

                if (fileUri == null) {
                    File bgFile = new File(skinDir, "base.png");
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }
            } else {
                String fileName = mPrefStore.getBackground(PreferenceStore.KEY_BG_SMALL_LAND);
                if (fileName != null && fileName.length() > 0) {
                    File bgFile = new File(cacheDir, fileName);
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }

                if (fileUri == null) {
                    File bgFile = new File(skinDir, "base_small_land.png");
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }

                // Small landscape falls back straight to base.png and never tries base_small.png.
                if (fileUri == null) {
                    File bgFile = new File(skinDir, "base.png");
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    }
                }
            }
        }
        return fileUri;
    }


    /**
     * Maps digits 0 to 9 to drawables n0 to n9 and skin file names "n0" to "n9". Any other value
     * leaves resId 0 and fileName "", so setClockImageView skips the skin lookup and passes
     * resource id 0, for example for number 12.
     */
    public void setDigitView(RemoteViews views, int clockResId, int number) {
        int resId = 0;
        String fileName = "";
        switch (number) {
            case 0:
                resId = R.drawable.n0;
                fileName = "n0";
                break;
            case 1:
                resId = R.drawable.n1;
                fileName = "n1";
                break;
            case 2:
                resId = R.drawable.n2;
                fileName = "n2";
                break;
            case 3:
                resId = R.drawable.n3;
                fileName = "n3";
                break;
            case 4:
                resId = R.drawable.n4;
                fileName = "n4";
                break;
            case 5:
                resId = R.drawable.n5;
                fileName = "n5";
                break;
            case 6:
                resId = R.drawable.n6;
                fileName = "n6";
                break;
            case 7:
                resId = R.drawable.n7;
                fileName = "n7";
                break;
            case 8:
                resId = R.drawable.n8;
                fileName = "n8";
                break;
            case 9:
                resId = R.drawable.n9;
                fileName = "n9";
                break;
            default:
                resId = 0;
            break;
        }

        setClockImageView(views, clockResId, resId, fileName);
    }

    /**
     * Looks in the clock skin only when the skin id is not blank, is not "default" in any letter
     * case, and fileName is not empty. In every other case, or when no file is found, the given
     * resId is used.
     */
    public void setClockImageView(RemoteViews views, int clockResId, int resId, String fileName) {
        Uri fileUri = null;
        if (WidgetUtils.isExtStorageMounted() == true) {
            String skinId = mPrefStore.getClockSkin();
            if (
                    skinId != null && skinId.trim().length() > 0 &&
                    skinId.equalsIgnoreCase("default") == false &&
                    fileName != null && fileName.length() > 0
            ) {
                File bgFile = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + "clockskins/" + skinId + "/" + fileName + ".png");
                if (bgFile.exists() == true) {
                    fileUri = Uri.parse(bgFile.getAbsolutePath());
                } else {
                    // Second try with every "_alt" removed from the name, so "n5_alt" falls back
                    // to "n5.png". For a name without "_alt", this checks the same file again.
                    File altBgFile = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + "clockskins/" + skinId + "/" + fileName.replace("_alt", "") + ".png");
                    if (altBgFile.exists() == true) {
                        fileUri = Uri.parse(altBgFile.getAbsolutePath());
                    }
                }
            }
        }

        if (fileUri == null) {
            views.setImageViewResource(clockResId, resId);
        } else {
            views.setImageViewUri(clockResId, fileUri);
        }
    }

    /**
     * Draws into the RemoteViews when it is non-null and the id is nonzero, and into imgView
     * otherwise. The condition sets both a drawable and a skin file name. Several conditions
     * (cloudy, windy, light rain, rain, storm, icy rain, snow) use one drawable for day and night
     * but still ask the skin for a separate "_n" file at night.
     */
    public void setWeatherIcon(RemoteViews remoteViews, int remoteViewsId, ImageView imgView, String condition, boolean isDay) {
        int resId = 0;
        String fileName = "";
        // A null or blank condition leaves resId 0 and fileName "", which leads to the clearing
        // branch below.
        if (condition == null || condition.trim().length() == 0) {
            resId = 0;
            fileName = "";
        } else {
            // The tests run in this order and the first true one wins, so a condition matching
            // several predicates gets the earlier icon. If none matches, resId stays 0 and
            // fileName stays "", the same as a blank condition.
            if (WidgetUtils.isSunny(condition)) {
                resId = isDay ? R.drawable.weather_sunny : R.drawable.weather_sunny_n;
                fileName = isDay ? "weather_sunny" : "weather_sunny_n";
            } else if (WidgetUtils.isMostlySunny(condition)) {
                resId = isDay ? R.drawable.weather_mostlysunny : R.drawable.weather_mostlysunny_n;
                fileName = isDay ? "weather_mostlysunny" : "weather_mostlysunny_n";
            } else if (WidgetUtils.isMostlyCloudy(condition)) {
                resId = isDay ? R.drawable.weather_mostlycloudy : R.drawable.weather_mostlycloudy_n;
                fileName = isDay ? "weather_mostlycloudy" : "weather_mostlycloudy_n";
            } else if (WidgetUtils.isCloudy(condition)) {
                resId = R.drawable.weather_cloudy;
                fileName = isDay ? "weather_cloudy" : "weather_cloudy_n";
            } else if (WidgetUtils.isWindy(condition)) {
                resId = R.drawable.weather_windy;
                fileName = isDay ? "weather_windy" : "weather_windy_n";
            } else if (WidgetUtils.isChanceRain(condition)) {
                resId = isDay ? R.drawable.weather_chancerain : R.drawable.weather_chancerain_n;
                fileName = isDay ? "weather_chancerain" : "weather_chancerain_n";
            } else if (WidgetUtils.isLightRain(condition)) {
                resId = R.drawable.weather_lightrain;
                fileName = isDay ? "weather_lightrain" : "weather_lightrain_n";
            } else if (WidgetUtils.isRain(condition)) {
                resId = R.drawable.weather_rain;
                fileName = isDay ? "weather_rain" : "weather_rain_n";
            } else if (WidgetUtils.isStorm(condition)) {
                resId = R.drawable.weather_storm;
                fileName = isDay ? "weather_storm" : "weather_storm_n";
            } else if (WidgetUtils.isChanceStorm(condition)) {
                resId = isDay ? R.drawable.weather_chancestorm : R.drawable.weather_chancestorm_n;
                fileName = isDay ? "weather_chancestorm" : "weather_chancestorm_n";
            } else if (WidgetUtils.isIcyRain(condition)) {
                resId = R.drawable.weather_icyrain;
                fileName = isDay ? "weather_icyrain" : "weather_icyrain_n";
            } else if (WidgetUtils.isChanceSnow(condition)) {
                resId = isDay ? R.drawable.weather_chancesnow : R.drawable.weather_chancesnow_n;
                fileName = isDay ? "weather_chancesnow" : "weather_chancesnow_n";
            } else if (WidgetUtils.isSnow(condition)) {
                resId = R.drawable.weather_snow;
                fileName = isDay ? "weather_snow" : "weather_snow_n";
            } else if (WidgetUtils.isFog(condition)) {
                resId = isDay ? R.drawable.weather_fog : R.drawable.weather_fog_n;
                fileName = isDay ? "weather_fog" : "weather_fog_n";
            }
        }

        Uri fileUri = null;
        if (fileName != null && fileName.length() > 0) {
            if (WidgetUtils.isExtStorageMounted() == true) {
                // Like the clock, a blank or "default" weather skin id skips the file lookup and
                // uses the drawable.
                String skinId = mPrefStore.getWeatherSkin();
                if (
                        skinId != null && skinId.trim().length() > 0 &&
                        skinId.equalsIgnoreCase("default") == false
                ) {
                    File bgFile = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + "weatherskins/" + skinId + "/" + fileName + ".png");
                    if (bgFile.exists() == true) {
                        fileUri = Uri.parse(bgFile.getAbsolutePath());
                    } else {
                        // Falls back from a night file to the day file by removing every "_n", so
                        // "weather_fog_n" becomes "weather_fog.png". Day names contain no "_n", so
                        // for them this checks the same file again.
                        File altBgFile = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + "weatherskins/" + skinId + "/" + fileName.replace("_n", "") + ".png");
                        if (altBgFile.exists() == true) {
                            fileUri = Uri.parse(altBgFile.getAbsolutePath());
                        }
                    }
                }
            }
        } else if (resId == 0) {
            if (remoteViews == null || remoteViewsId == 0) {
                if (imgView != null) {
                    imgView.setImageResource(0);
                }
            } else {
                remoteViews.setImageViewResource(remoteViewsId, 0);
            }
            return;
        }

        // If both targets are unusable (no RemoteViews id and a null imgView), nothing is drawn.
        if (remoteViews == null || remoteViewsId == 0) {
            if (imgView != null) {
                if (fileUri == null) {
                    imgView.setImageResource(resId);
                } else {
                    imgView.setImageURI(fileUri);
                }
            }
        } else {
            if (fileUri == null) {
                remoteViews.setImageViewResource(remoteViewsId, resId);
            } else {
                remoteViews.setImageViewUri(remoteViewsId, fileUri);
            }
        }
    }

    /**
     * First makes sure the cache folder exists and holds a ".nomedia" file, which keeps Android's
     * media scanner from indexing the cached images. It then renders faded backgrounds only for an
     * alpha strictly between 0 and 100. At 0, 100 or outside that range, no files are written and
     * the stored names are left unchanged.
     */
    public void applyBackgroundAlpha() {
        String skinId = mPrefStore.getClockSkin();
        File skinDir = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + "clockskins/" + skinId);
        File cacheDir = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + "cache");
        File noMedia = new File(cacheDir, ".nomedia");
        if (noMedia.exists() == false) {
            cacheDir.mkdirs();
            // A failure to create the marker file is ignored and the rendering still goes ahead.
            try { noMedia.createNewFile(); } catch (IOException e) { }
        }

        int bgAlpha = mPrefStore.getBackgroundAlpha();
        if (0 < bgAlpha && bgAlpha < 100) {
            boolean isCustomSkinFound = false;
            String fileName = null;
            if (
                    skinId != null && skinId.trim().length() > 0 &&
                    skinId.equalsIgnoreCase("default") == false
            ) {
                File skinFile = new File(skinDir, "base.png");
                // Only base.png decides whether the custom skin counts as found. A skin without
                // base.png still has its other variants rendered and stored, but the default block
                // below then overwrites all four keys.
                if (skinFile.exists() == true) {
                    isCustomSkinFound = true;
                    // Cache names carry the skin id and the alpha, for example skin id "abc" at 40
                    // gives "abc_base_40.png". A change of either value therefore gives a new file
                    // instead of reusing a stale one.
                    File cfile = new File(cacheDir, skinId + "_base_" + String.valueOf(bgAlpha) + ".png");
                    fileName = cfile.getName();
                    saveAlphaBitmap(0, skinFile, cfile, bgAlpha);
                }

                // fileName carries over between steps, so a missing variant inherits the previous
                // name. For a skin with only base.png and base_land.png at 40, KEY_BG_SMALL gets
                // "abc_base_40.png" and KEY_BG_SMALL_LAND gets "abc_base_land_40.png". The name is
                // stored even if rendering failed, and the lookup then finds no file and falls
                // back to the skin.
                mPrefStore.setBackground(PreferenceStore.KEY_BG_NORMAL, fileName);

                skinFile = new File(skinDir, "base_small.png");
                if (skinFile.exists() == true) {
                    File cfile = new File(cacheDir, skinId + "_base_small_" + String.valueOf(bgAlpha) + ".png");
                    fileName = cfile.getName();
                    saveAlphaBitmap(0, skinFile, cfile, bgAlpha);
                }

                mPrefStore.setBackground(PreferenceStore.KEY_BG_SMALL, fileName);

                skinFile = new File(skinDir, "base_land.png");
                if (skinFile.exists() == true) {
                    File cfile = new File(cacheDir, skinId + "_base_land_" + String.valueOf(bgAlpha) + ".png");
                    fileName = cfile.getName();
                    saveAlphaBitmap(0, skinFile, cfile, bgAlpha);
                }

                mPrefStore.setBackground(PreferenceStore.KEY_BG_LAND, fileName);

                skinFile = new File(skinDir, "base_small_land.png");
                if (skinFile.exists() == true) {
                    File cfile = new File(cacheDir, skinId + "_base_small_land_" + String.valueOf(bgAlpha) + ".png");
                    fileName = cfile.getName();
                     saveAlphaBitmap(0, skinFile, cfile, bgAlpha);
                }

                mPrefStore.setBackground(PreferenceStore.KEY_BG_SMALL_LAND, fileName);
            }

            // Renders the four bundled drawables instead, as "default_base_<alpha>.png" and so on,
            // and stores those names.
            if (isCustomSkinFound == false) {
                File cfile = new File(cacheDir, "default_base_" + String.valueOf(bgAlpha) + ".png");
                saveAlphaBitmap(R.drawable.base, null, cfile, bgAlpha);
                mPrefStore.setBackground(PreferenceStore.KEY_BG_NORMAL, cfile.getName());

                cfile = new File(cacheDir, "default_base_small_" + String.valueOf(bgAlpha) + ".png");
                saveAlphaBitmap(R.drawable.base_small, null, cfile, bgAlpha);
                mPrefStore.setBackground(PreferenceStore.KEY_BG_SMALL, cfile.getName());

                cfile = new File(cacheDir, "default_base_land_" + String.valueOf(bgAlpha) + ".png");
                saveAlphaBitmap(R.drawable.base_land, null, cfile, bgAlpha);
                mPrefStore.setBackground(PreferenceStore.KEY_BG_LAND, cfile.getName());

                cfile = new File(cacheDir, "default_base_small_land_" + String.valueOf(bgAlpha) + ".png");
                saveAlphaBitmap(R.drawable.base_small_land, null, cfile, bgAlpha);
                mPrefStore.setBackground(PreferenceStore.KEY_BG_SMALL_LAND, cfile.getName());
            }
        }
    }

    /**
     * Decodes from resId when it is nonzero and from file otherwise. It returns without writing
     * anything when both are absent or decoding gives null. The percentage becomes a 0 to 255
     * alpha: 40 gives round(102.0) = 102, 50 gives round(127.5) = 128, and 120 gives 306, clamped
     * to 255.
     */
    public void saveAlphaBitmap(int resId, File file, File cfile, int bgAlpha) {
        if (resId == 0 && file == null) {
            return;
        }

        int alpha = Math.round((bgAlpha / 100f) * 255);
        if (alpha < 0) { alpha = 0; }
        if (alpha > 255) { alpha = 255; }

        Bitmap iconBitmap = null;
        if (resId != 0) {
            iconBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        } else {
            iconBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        if (iconBitmap == null) {
            return;
        }

        int bitmapWidth = iconBitmap.getWidth();
        int bitmapHeight = iconBitmap.getHeight();

        FileOutputStream fos = null;
        boolean written = false;
        try {
            // Drawing the source onto a new transparent ARGB_8888 bitmap of the same size, through
            // a paint with this alpha, scales every pixel's opacity by alpha/255.
            Bitmap converted = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(converted);
            Paint paint = new Paint();
            paint.setAlpha(alpha);
            canvas.drawBitmap(iconBitmap, 0, 0, paint);
            fos = new FileOutputStream(cfile);
            // PNG is lossless, so the quality value 100 has no effect. compress returns false if
            // encoding fails.
            written = converted.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception e) { }
            }
            // A partly written file would pass the exists() checks, so it is removed.
            if (!written) { cfile.delete(); }
        }
    }

    /**
     * Deletes the cached files named under all four keys but leaves the names stored. Later
     * lookups then find no file and fall back to the skin's own images until applyBackgroundAlpha
     * runs again.
     */
    public void clearAlphaBitmap() {
        deleteAlphaBitmap(mPrefStore.getBackground(PreferenceStore.KEY_BG_NORMAL));
        deleteAlphaBitmap(mPrefStore.getBackground(PreferenceStore.KEY_BG_LAND));
        deleteAlphaBitmap(mPrefStore.getBackground(PreferenceStore.KEY_BG_SMALL));
        deleteAlphaBitmap(mPrefStore.getBackground(PreferenceStore.KEY_BG_SMALL_LAND));
    }

    /**
     * Names are resolved inside the cache folder; a null or empty name and a file that is already
     * gone are both ignored.
     */
    private void deleteAlphaBitmap(String fileName) {
        File cacheDir = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + "cache");
        if(fileName != null && fileName.length() > 0) {
            File fileBG = new File(cacheDir, fileName);
            if(fileBG.exists() == true) {
                fileBG.delete();
            }
        }
    }

}
