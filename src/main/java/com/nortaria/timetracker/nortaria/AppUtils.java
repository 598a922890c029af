/*
 * Static helpers for a time-tracking app: date arithmetic for report periods, bitmap decoding and
 * saving, share and feedback intents, SharedPreferences counters, typed Cursor reads and three
 * dialog fragments. Period methods take an index whose order matches getPeriodNames (0 today
 * through 7 last year, 8 all, 9 custom), so getPeriodStart, getPeriodEnd and periodLabel must stay
 * in step with that list. Every preference helper reads and writes the one "timeTrackerPrefs"
 * file, and most helpers reach resources and services through App.getAppContext(). Caught
 * exceptions go to logError, whose body is empty, so failures surface only as null, false, zero or
 * an unchanged file.
 */
package com.nortaria.timetracker.nortaria;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;
import com.nortaria.timetracker.nortaria.spinner.SpinnerPlus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AppUtils {

    /**
     * Picks the largest power-of-two subsample factor that keeps both decoded dimensions at or
     * above the target. Example: a 4000x3000 image with target 1000x750 halves to 2000x1500;
     * factor 1 passes (2000>1000 and 1500>750) and doubles to 2, then 1000>1000 fails, so 2 is
     * returned and the image decodes at 2000x1500.
     */
    private static int computeSampleSize(BitmapFactory.Options opts, int targetWidth, int targetHeight) {
        int sampleSize = 1;
        final int height = opts.outHeight;
        final int width = opts.outWidth;

        // An image already no larger than the target in both dimensions keeps factor 1 and is
        // decoded at full size.
        if (height > targetHeight || width > targetWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Testing the halved size against the target before doubling stops the loop one step
            // early, which keeps the result from dropping below the requested size.
            while ((halfHeight / sampleSize) > targetHeight && (halfWidth / sampleSize) > targetWidth) {
                sampleSize *= 2;
            }

        }

        return sampleSize;
    }

    /**
     * Returns the local-time midnight at which the given period begins. Indexes 0 (today), 8 and 9
     * have no case in the switch and so resolve to midnight of the base day.
     */
    public static long getPeriodStart(int period, Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // Only the custom period (9) takes its base day from the saved "filterPeriodStart" value;
        // without that key or bundle it falls back to the current time like the other periods.
        if (period == 9 && savedInstanceState != null && savedInstanceState.containsKey("filterPeriodStart")) {
            c.setTimeInMillis(savedInstanceState.getLong("filterPeriodStart"));
        }

        // Truncating to midnight first means every case below moves whole days from a clean start
        // of day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);

        switch (period) {
            case 1: // this week
                // Moves to the first day of the current week as the default locale defines it, so
                // the result depends on whether weeks start on Sunday or Monday.
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                break;
            case 2: // this month
                c.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case 3: // this year
                c.set(Calendar.DAY_OF_YEAR, 1);
                break;
            case 4: // yesterday
                c.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 5: // last week
                // Stepping back seven days lands inside the previous week, then the set below
                // snaps to that week's first day.
                c.add(Calendar.DAY_OF_MONTH, -7);
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                break;
            case 6: // last month
                c.add(Calendar.MONTH, -1); // previous month
                c.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case 7: // last year
                // Rolling YEAR down by one with no larger field above it simply yields the
                // previous year, after which the day of year is reset to January 1.
                c.roll(Calendar.YEAR, false);
                c.set(Calendar.DAY_OF_YEAR, 1);
                break;
        }

        return c.getTimeInMillis();
    }

    /**
     * Integer division truncates partial minutes, so 150000 ms gives 2 and a negative span gives a
     * negative count.
     */
    public static long minutesBetween(long start, long end) {
        return (end - start) / (60 * 1000);
    }

    /**
     * openInputStream throws FileNotFoundException when the URI cannot be opened; a null stream
     * from the resolver yields null, and data BitmapFactory cannot decode also yields null.
     */
    public static Bitmap loadBitmapFromUri(Uri imageUri) throws FileNotFoundException {
        InputStream in = App.getAppContext().getContentResolver().openInputStream(imageUri);
        if (in == null) return null;
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try { in.close(); } catch (Exception ignored) { }
        return bitmap;
    }

    /**
     * Decodes a file at roughly the requested size to limit memory; returns null for a null or
     * empty URI or an empty path.
     */
    public static Bitmap decodeSampledBitmap(Uri imageFileUri,
                                             int reqWidth, int reqHeight) {

        Bitmap resultBitmap = null;
        // The URI's path is passed straight to decodeFile, so the URI has to point at a readable
        // file path rather than a provider-backed resource.
        if (imageFileUri != null && imageFileUri != Uri.EMPTY && !imageFileUri.getPath().isEmpty()) {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass allocates no pixels and only fills outWidth
            // and outHeight for computeSampleSize.
            BitmapFactory.decodeFile(imageFileUri.getPath(), options);

            // Calculate inSampleSize
            options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The second pass decodes for real, shrinking each dimension by inSampleSize.
            resultBitmap = BitmapFactory.decodeFile(imageFileUri.getPath(), options);
        }
        return resultBitmap;
    }

    /**
     * Returns null when the file does not exist or decoding fails; exceptions are passed to
     * logError instead of being thrown.
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap result = null;
        try {
            File f = new File(path);
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                result = BitmapFactory.decodeStream(fis);
            }
        } catch (Exception e) {
            logError("appcore.loadImageFromIntStorage", e);
        }

        return result;
    }

    /**
     * Formats with the currency style of the locale that CurrencyInfo reports, creating a new
     * CurrencyInfo on each call.
     */
    public static String formatCurrency(float amount) {
        CurrencyInfo info = new CurrencyInfo();
        return DecimalFormat.getCurrencyInstance(info.getLocale()).format(amount);
    }

    public static String getStringResource(int id) {
        return App.getAppContext().getResources().getString(id);
    }

    /**
     * Builds the text shown for a period: the given name followed by a space and either a
     * medium-format date range or, for index 8, the "all" label.
     */
    public static String periodLabel(int position, String periodText, Bundle savedInstanceState) {
        String result = periodText + " ";
        // Index 8 has no date bounds, so it is labelled instead of calling getPeriodStart and
        // getPeriodEnd, which have no case for it.
        if (position != 8) {
            long periodStart = getPeriodStart(position, savedInstanceState);
            long periodEnd = getPeriodEnd(position, savedInstanceState);

            result += DateFormat.getMediumDateFormat(App.getAppContext()).format(periodStart) + " - " + DateFormat.getMediumDateFormat(App.getAppContext()).format(periodEnd);
        } else {
            result += AppUtils.getStringResource(R.string.period_all);
        }
        return result;
    }

    /**
     * Writes the bitmap into the app's private files directory under the given name and returns
     * the absolute path.
     */
    public static String saveImageToInternal(Bitmap image, String name) {
        File f = null;
        try {
            f = new File(App.getAppContext().getFilesDir(), name);
            FileOutputStream fos = new FileOutputStream(f);
            // JPEG at quality 100 keeps the most detail this format allows but drops any alpha
            // channel from the bitmap.
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            logError("appcore.saveImageToIntFiles", e);
        }

        // f stays null only if resolving the files directory or building the File failed, in which
        // case an empty string is returned.
        return f == null ? "" : f.getAbsolutePath();
    }

    /**
     * With a folder name the image goes into a private app directory that getDir creates if
     * needed; with an empty folder name the given name is used as the whole path.
     */
    public static String saveImageToStorage(Bitmap image, String folderName, String name) {
        File f;
        if (!folderName.isEmpty()) {
            File directory = App.getAppContext().getDir(folderName, Context.MODE_PRIVATE);
            f = new File(directory, name);
        } else {
            // A relative name here is not placed under any app directory, so callers passing no
            // folder should supply a full path.
            f = new File(name);
        }

        try {
            FileOutputStream fos = new FileOutputStream(f);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            logError("appcore.saveImageToIntStorage", e);
        }

        // The path is returned whether or not the write succeeded.
        return f.getAbsolutePath();
    }

    /**
     * Removes the file when it exists; the boolean from delete is not checked, so a failed delete
     * goes unreported.
     */
    public static void deleteFile(String path) {
        try {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            logError("appcore.deleteFileFromIntStorage", e);
        }
    }

    /**
     * Rounds half up to the currency's fraction digits. Going through Float.toString avoids the
     * binary expansion of the float: 2.675f becomes "2.675" and rounds to 2.68 with two digits,
     * whereas the exact binary value would round down to 2.67.
     */
    public static float roundToPrecision(float value) {
        CurrencyInfo info = new CurrencyInfo();
        int precision = info.getFractionDigits();
        return new BigDecimal(Float.toString(value)).setScale(precision, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Gives midnight on the first day of the week containing the given time, using the default
     * locale's first day of week.
     */
    public static long startOfWeek(long value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());

        return c.getTimeInMillis();
    }

    // Returns the text after the last dot, or the whole name when there is no dot
    public static String getFileExtension(String fileName) {
        // For "a.tar.gz" only "gz" is returned, and a name ending in a dot gives an empty string.
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    /**
     * The list order is the period index used by getPeriodStart, getPeriodEnd and periodLabel, so
     * entries must not be reordered without changing those switches.
     */
    public static ArrayList<String> getPeriodNames() {
        ArrayList<String> names = new ArrayList<>();
        names.add(AppUtils.getStringResource(R.string.period_today));
        names.add(AppUtils.getStringResource(R.string.period_this_week));
        names.add(AppUtils.getStringResource(R.string.period_this_month));
        names.add(AppUtils.getStringResource(R.string.period_this_year));
        names.add(AppUtils.getStringResource(R.string.period_yesterday));
        names.add(AppUtils.getStringResource(R.string.period_last_week));
        names.add(AppUtils.getStringResource(R.string.period_last_month));
        names.add(AppUtils.getStringResource(R.string.period_last_year));
        names.add(AppUtils.getStringResource(R.string.period_all));
        names.add(AppUtils.getStringResource(R.string.period_custom));

        return names;
    }

    /**
     * Works on a clone, so the caller's Calendar keeps its time.
     */
    public static Calendar startOfDay(Calendar date) {
        Calendar startCal = (Calendar) date.clone();
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.clear(Calendar.MINUTE);
        startCal.clear(Calendar.SECOND);
        startCal.clear(Calendar.MILLISECOND);
        return startCal;
    }

    /**
     * Wraps epoch milliseconds in a Date; used by DateRangeDialog to compare bounds.
     */
    public static Date toDate(long start) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(start);
        return cal.getTime();
    }

    /**
     * Offers a plain-text share of the app's store listing link, built from the package name, with
     * the app name and description as subject.
     */
    public static void shareApp(Activity activity) {
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            final String appUrl = "https://play.google.com/store/apps/details?id=" + App.getAppContext().getPackageName();
            final String shareSubject = getStringResource(R.string.app_name) + " - " + getStringResource(R.string.app_description);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, appUrl);
            // The chooser is started only when some app can handle the intent, so a device with no
            // share target does nothing rather than throwing.
            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(shareIntent, getStringResource(R.string.share_via)));
            }
        } catch (Exception e) {
            logError("appcore.doShare", e);
        }

    }

    /**
     * Shares a file through a FileProvider content URI; does nothing when activity is null.
     */
    public static void shareFile(Activity activity, File file, String subj, String mimeType) {
        if (activity != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The authority is the package name plus ".fileprovider", and getUriForFile throws
            // IllegalArgumentException when the file lies outside the paths configured for that
            // provider.
            Uri allowdToReadUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, allowdToReadUri);
            shareIntent.setType(mimeType);
            // The grant flags let the chosen app open the content URI without holding storage
            // permissions of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getStringResource(R.string.poweredBy) + " "
                    + getStringResource(R.string.app_name) + " - " + getStringResource(R.string.app_description));

            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(shareIntent, subj));
            }
        }
    }

    /**
     * Shares plain text with the given subject and body; does nothing when activity is null or no
     * app can receive it.
     */
    public static void shareText(Activity activity, String subj, String body) {
        if (activity != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            shareIntent.setType("text/plain");
            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(shareIntent, subj));
            }
        }
    }

    /**
     * Floating division, so 90 minutes gives 1.5 hours.
     */
    public static float minutesToHours(long minutes) {
        return (float) minutes / 60;
    }

    /**
     * Reads a named column from the cursor's current row, returning a default instead of
     * converting when the stored type differs.
     */
    public static class CursorColumns {
        public static String getStringColumn(Cursor c, String name) {
            int index = c.getColumnIndex(name);
            // A NULL or non-text value yields an empty string.
            return c.getType(index) == Cursor.FIELD_TYPE_STRING ? c.getString(index) : "";
        }

        public static long getLongColumn(Cursor c, String name) {
            int index = c.getColumnIndex(name);
            // Only INTEGER storage is read; a REAL value or NULL returns 0 rather than a truncated
            // number.
            return c.getType(index) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(index) : 0;
        }

        public static int getIntColumn(Cursor c, String name) {
            int index = c.getColumnIndex(name);
            return c.getType(index) == Cursor.FIELD_TYPE_INTEGER ? c.getInt(index) : 0;
        }

        public static float getFloatColumn(Cursor c, String name) {
            int index = c.getColumnIndex(name);
            // Only REAL storage is read; an integer stored in the column returns 0f.
            return c.getType(index) == Cursor.FIELD_TYPE_FLOAT ? c.getFloat(index) : 0f;
        }

        public static boolean getBooleanColumn(Cursor c, String name) {
            int index = c.getColumnIndex(name);
            // Any non-zero integer counts as true, and NULL or any non-integer type gives false.
            return c.getType(index) == Cursor.FIELD_TYPE_INTEGER && c.getInt(index) != 0;
        }
    }

    /**
     * Returns the last second (23:59:59.000) of the given period's final day, mirroring
     * getPeriodStart's indexes; 0, 8 and 9 end on the base day itself.
     */
    public static long getPeriodEnd(int period, Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();

        // As in getPeriodStart, only the custom period uses a saved bound, here "filterPeriodEnd".
        if (period == 9 && savedInstanceState != null && savedInstanceState.containsKey("filterPeriodEnd")) {
            c.setTimeInMillis(savedInstanceState.getLong("filterPeriodEnd"));
        }

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);

        switch (period) {
            case 1: // this week
                // Steps back to the locale's first day of week: on a Wednesday (4) with Monday (2)
                // first, (4-2+7)%7 = 2 days back; on a Sunday (1) it is 6 days back. Adding 6 then
                // gives the last day of that week.
                c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
                c.add(Calendar.DAY_OF_MONTH, 6); // go to the end of week
                break;
            case 2: // this month
                // getActualMaximum follows the real month length, e.g. 29 for February in a leap
                // year.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case 3: // this year
                c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
                break;
            case 4: // yesterday, decrement 1 day
                c.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 5: // last week
                c.add(Calendar.DAY_OF_MONTH, -7);
                // After the seven-day step back, the same week arithmetic finds the end of the
                // previous week.
                c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
                c.add(Calendar.DAY_OF_MONTH, 6); // go to the end of week
                break;
            case 6: // last month
                c.add(Calendar.MONTH, -1); // previous month
                // The month is moved first so the maximum is taken for the previous month, e.g. 30
                // when the current month is May.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case 7: // last year
                c.roll(Calendar.YEAR, false);
                c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
                break;
        }

        // Setting the end-of-day fields after the switch applies them to whichever day each case
        // chose; milliseconds stay 0, so the last 999 ms of the day fall outside the bound.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

    /**
     * Same end-of-day time as getPeriodEnd, computed on a clone so the argument is unchanged.
     */
    public static long endOfDay(Calendar date) {
        Calendar c = (Calendar) date.clone();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Plain number format in the CurrencyInfo locale, without a currency symbol.
     */
    public static String formatNumber(float value) {
        CurrencyInfo info = new CurrencyInfo();
        return DecimalFormat.getNumberInstance(info.getLocale()).format(value);
    }

    /**
     * Reports whether the active network is connected or connecting; any exception while asking
     * returns false.
     */
    static boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnectedOrConnecting();
        } catch (Exception e) {
            logError("appcore.isOnline", e);
        }

        return false;
    }

    /**
     * Increments the named integer preference and returns the new value, but stops counting once
     * the stored value is exactly 100; a missing key starts from 0, so the first call returns 1.
     */
    public static int incrementCounter(String name) {
        int startLaunchCount = getIntPref(name);
        int launchCount;
        if (startLaunchCount != 100) {
            launchCount = startLaunchCount + 1;
            putIntPref(name, launchCount);
        } else {
            launchCount = startLaunchCount;
        }
        return launchCount;
    }

    /**
     * Shows a SimpleDialog with title and text passed through arguments under the keys the dialog
     * reads back; nothing is shown without an owner or fragment manager.
     */
    public static void showSimpleDialog(Activity owner, String title, String text) {
        SimpleDialog dialog = new SimpleDialog();
        Bundle args = new Bundle();
        args.putString("dtitle", title);
        args.putString("dtext", text);
        dialog.setArguments(args);
        // The null checks sit after the arguments are set, so a missing owner just discards the
        // prepared dialog.
        if (owner != null && owner.getFragmentManager() != null) {
            dialog.show(owner.getFragmentManager(), "simpleDialog");
        }
    }

    /**
     * Same as showSimpleDialog but with GoToSiteDialog, which adds a button that opens a web page.
     */
    public static void showGoToSiteDialog(Activity owner, String title, String text) {
        GoToSiteDialog dialog = new GoToSiteDialog();
        Bundle args = new Bundle();
        args.putString("dtitle", title);
        args.putString("dtext", text);
        dialog.setArguments(args);
        if (owner != null && owner.getFragmentManager() != null) {
            dialog.show(owner.getFragmentManager(), "simpleDialogGT");
        }
    }

    /**
     * Opens an email composer through a chooser with a subject built from app name, app version
     * and the caller's info string.
     */
    public static void sendFeedback(Activity activity, String info) {
        try {
            Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
            feedbackIntent.setType("text/plain");
            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT,
                    AppUtils.getStringResource(R.string.app_name)  + " ," + getStringResource(R.string.app_version) + ". 2.18 feedback, android" + info);
            feedbackIntent.putExtra(Intent.EXTRA_TEXT, "");
            feedbackIntent.setData(Uri.parse("mailto:info@devteam.example"));
            // NEW_TASK lets the chooser start as a separate task from this activity.
            feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(feedbackIntent, AppUtils.getStringResource(R.string.report_bug)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void attachContext(Context context) {
    }

    /**
     * Converts density-independent pixels to pixels by the display density; the added 0.5 means a
     * caller casting to int gets the nearest whole pixel, e.g. density 1.5 and 10 dp give 15.5,
     * which truncates to 15.
     */
    public static float dpToPx(float dp) {
        return App.getAppContext().getResources().getDisplayMetrics().density * dp + 0.5f;
    }

    /**
     * Missing keys read as 0, which incrementCounter and incrementLaunchCount rely on as the
     * starting count.
     */
    public static int getIntPref(String prefName) {
        return App.getAppContext().getSharedPreferences("timeTrackerPrefs", Context.MODE_PRIVATE).getInt(prefName, 0);
    }

    /**
     * commit writes synchronously, so the value is on disk before the next read.
     */
    public static void putIntPref(String prefName, int prefValue) {
        SharedPreferences sPref = App.getAppContext().getSharedPreferences("timeTrackerPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(prefName, prefValue);
        ed.commit();
    }

    public static long getLongPref(String prefName) {
        return App.getAppContext().getSharedPreferences("timeTrackerPrefs", Context.MODE_PRIVATE).getLong(prefName, 0);
    }

    public static void putLongPref(String prefName, long prefValue) {
        SharedPreferences sPref = App.getAppContext().getSharedPreferences("timeTrackerPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putLong(prefName, prefValue);
        ed.commit();
    }

    /**
     * Every catch block in this class reports here, so caught failures leave no trace beyond each
     * method's fallback result.
     */
    public static void logError(String tag, Exception e) {
        // no-op
    }

    /**
     * Copies fromFile over toFile, creating or truncating the target, and returns true only when
     * no exception occurs.
     */
    public static boolean copyFile(File fromFile, File toFile) {
        boolean result = false;
        try {
            FileInputStream fromStream = new FileInputStream(fromFile);
            FileOutputStream toStream = new FileOutputStream(toFile);

            FileChannel fromChannel = fromStream.getChannel();
            FileChannel toChannel = toStream.getChannel();
            // The whole source is handed to one channel transfer starting at offset 0.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);

            fromStream.close();
            toStream.close();

            result = true;
        } catch (Exception e) {
            AppUtils.logError("appcore.copy", e);
        }

        return result;
    }

    /**
     * Keeps hour and minute and zeroes seconds and milliseconds.
     */
    public static long startOfMinute(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Same logic as incrementCounter fixed to the "launchCount" key, capping at exactly 100.
     */
    public static int incrementLaunchCount() {
        int startLaunchCount = getIntPref("launchCount");
        int launchCount;
        if (startLaunchCount != 100) {
            launchCount = startLaunchCount + 1;
            putIntPref("launchCount", launchCount);
        } else {
            launchCount = startLaunchCount;
        }
        return launchCount;
    }

    /**
     * Compares the three-letter ISO language of the CurrencyInfo locale, not necessarily the
     * device locale.
     */
    public static boolean isRussianLocale() {
        CurrencyInfo info = new CurrencyInfo();
        Locale locale = info.getLocale();

        String lang = locale.getISO3Language().toUpperCase();

        return lang.equals("RUS");
    }

    public static void trackEvent(String eventName) {
    }

    /**
     * Pattern "E" gives the short weekday name in the CurrencyInfo locale.
     */
    public static String dayOfWeekName(long date) {
        CurrencyInfo info = new CurrencyInfo();
        SimpleDateFormat df = new SimpleDateFormat("E", info.getLocale());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return df.format(c.getTime());
    }

    /**
     * Same result as startOfDay but on epoch milliseconds, setting each time field to zero.
     */
    public static long truncateToDay(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Epoch-millisecond form of endOfDay, ending at 23:59:59.000 on the same local day.
     */
    public static long endOfDayMillis(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Moves to 23:59:59 on the last day of the week that contains the given time; the milliseconds
     * of the input are left as they were.
     */
    public static long endOfWeek(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        // Same first-day-of-week arithmetic as getPeriodEnd, followed by six days forward.
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
        calendar.add(Calendar.DAY_OF_MONTH, 6); // go to the end of week

        return calendar.getTimeInMillis();
    }

    /**
     * Custom date-range picker whose two fields each open a date picker; OK hands the dialog back
     * to the listener so it can read getStartMillis and getEndMillis. The listener must be a
     * support Fragment when useFragmentHost is true, or a FragmentActivity when false, because the
     * click handlers cast it to get a context and fragment manager.
     */
    public static class DateRangeDialog extends android.support.v4.app.DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Zero means unset; onCreateDialog replaces it with the current time before showing the
         * field.
         */
        private long startMillis;
        private long endMillis;
        /**
         * Must be set before the dialog is created, since onCreateDialog returns null without it.
         */
        private FragmentCallback listener;
        /**
         * Records which field opened the picker so onDateSet knows which bound to update.
         */
        private boolean selectingStart;
        /**
         * Only stored and returned here, for the listener to use.
         */
        private SpinnerPlus spinner;

        public void setStartMillis(long startMillis) {
            this.startMillis = startMillis;
        }

        public void setListener(FragmentCallback listener) {
            this.listener = listener;
        }

        public void setSpinner(SpinnerPlus spinner) {
            this.spinner = spinner;
        }

        public long getStartMillis() {
            return startMillis;
        }

        public long getEndMillis() {
            return endMillis;
        }

        public Bundle getSavedState() {
            return savedState;
        }

        public SpinnerPlus getSpinner() {
            return spinner;
        }

        public void setEndMillis(long endMillis) {
            this.endMillis = endMillis;
        }

        /**
         * Builds the range layout, fills both fields from the current bounds and wires their click
         * handlers and the OK button.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            android.support.v7.app.AlertDialog dialog = null;
            if (listener != null) {
                // Retaining the instance keeps listener, bounds and flags across configuration
                // changes, since none of them are written to the saved state bundle.
                setRetainInstance(true);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                // Get the layout inflater
                LayoutInflater inflater = getActivity().getLayoutInflater();

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View v = inflater.inflate(R.layout.nortaria_custom_period, null);
                builder.setView(v);

                // start date
                if (startMillis == 0) {
                    // An unset start shows today instead of the epoch.
                    startMillis = Calendar.getInstance().getTimeInMillis();
                }
                EditText startDateEdit = (EditText) v.findViewById(R.id.startDateEdit);
                startDateEdit.setText(DateFormat.getDateFormat(App.getAppContext()).format(startMillis));
                startDateEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectingStart = true;
                        SupportDatePickerFragment fragment = new SupportDatePickerFragment();
                        Bundle args = new Bundle();
                        args.putLong("mDate", startMillis);
                        fragment.setArguments(args);

                        fragment.setOnDateSetListener(DateRangeDialog.this);
                        // Chooses which host type the listener is cast to; a mismatch with the
                        // real listener type would throw ClassCastException.
                        if (useFragmentHost) {
                            fragment.setContext(((android.support.v4.app.Fragment) listener).getActivity());
                        } else {
                            fragment.setContext((android.support.v4.app.FragmentActivity) listener);
                        }

                        try {
                            // Any exception while showing the picker, such as one raised after
                            // state has been saved, is swallowed so the click does nothing.
                            fragment.show(useFragmentHost ? ((android.support.v4.app.Fragment) listener).getFragmentManager() : ((android.support.v4.app.FragmentActivity) listener).getSupportFragmentManager(), "start date picker");
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                });

                // end date
                if (endMillis == 0) {
                    endMillis = Calendar.getInstance().getTimeInMillis();
                }
                EditText endDateEdit = (EditText) v.findViewById(R.id.endDateEdit);
                endDateEdit.setText(DateFormat.getDateFormat(App.getAppContext()).format(endMillis));
                endDateEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectingStart = false;
                        SupportDatePickerFragment fragment = new SupportDatePickerFragment();
                        Bundle args = new Bundle();
                        args.putLong("mDate", endMillis);
                        fragment.setArguments(args);

                        fragment.setOnDateSetListener(DateRangeDialog.this);
                        if (useFragmentHost) {
                            fragment.setContext(((android.support.v4.app.Fragment) listener).getActivity());
                        } else {
                            fragment.setContext((android.support.v4.app.FragmentActivity) listener);
                        }

                        try {
                            fragment.show(useFragmentHost ? ((android.support.v4.app.Fragment) listener).getFragmentManager() : ((android.support.v4.app.FragmentActivity) listener).getSupportFragmentManager(), "end date picker");
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                });

                // OK passes this dialog to the listener; the host reads the chosen bounds from it.
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // ok
                                listener.onFragmentCallback(AppUtils.DateRangeDialog.this);
                            }
                        }
                );

                dialog = builder.create();
            }

            return dialog;
        }

        /**
         * Defaults to treating the listener as a support Fragment.
         */
        private boolean useFragmentHost = true;

        public void setUseFragmentHost(boolean useFragmentHost) {
            this.useFragmentHost = useFragmentHost;
        }

        /**
         * Stored and returned only, for the listener to keep its own state alongside the range.
         */
        private Bundle savedState;

        public void setSavedState(Bundle savedState) {
            this.savedState = savedState;
        }

        /**
         * Applies the picked date to whichever bound opened the picker and keeps start no later
         * than end by pulling the other bound along.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            GregorianCalendar c = new GregorianCalendar();
            if (selectingStart) {
                // Starting from the old value and replacing only year, month and day keeps its
                // time of day.
                c.setTimeInMillis(startMillis);
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                startMillis = c.getTimeInMillis();
                ((EditText) getDialog().findViewById(R.id.startDateEdit)).setText(DateFormat.getDateFormat(App.getAppContext()).format(c.getTimeInMillis()));
                // Example: with end on March 5, picking March 10 as start also moves end to March
                // 10 and updates its field.
                if (AppUtils.toDate(startMillis).after(AppUtils.toDate(endMillis))) {
                    endMillis = startMillis;
                    ((EditText) getDialog().findViewById(R.id.endDateEdit)).setText(DateFormat.getDateFormat(App.getAppContext()).format(c.getTimeInMillis()));
                }
            } else {
                c.setTimeInMillis(endMillis);
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                endMillis = c.getTimeInMillis();
                ((EditText) getDialog().findViewById(R.id.endDateEdit)).setText(DateFormat.getDateFormat(App.getAppContext()).format(c.getTimeInMillis()));
                // The mirror rule: an end chosen before the start drags the start back to the same
                // moment.
                if (AppUtils.toDate(endMillis).before(AppUtils.toDate(startMillis))) {
                    startMillis = endMillis;
                    ((EditText) getDialog().findViewById(R.id.startDateEdit)).setText(DateFormat.getDateFormat(App.getAppContext()).format(c.getTimeInMillis()));
                }
            }
        }
    }

    /**
     * Message dialog with an OK button that only closes it and a go button that opens a web page
     * in a browser.
     */
    public static class GoToSiteDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            Bundle args = getArguments();
            String title = "";
            String text = "";
            // Without arguments both strings stay empty, so no title is set and the message is
            // blank.
            if (args != null) {
                title = args.getString("dtitle");
                text = args.getString("dtext");
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            if (!title.isEmpty()) {
                builder.setTitle(title);
            }
            builder.setMessage(text);
            // OK is placed on the negative button so that go takes the positive slot.
            builder.setNegativeButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // ok
                        }
                    }
            );
            // Any failure to start the browser, such as no app to view the page, is swallowed.
            builder.setPositiveButton(R.string.go,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                Intent openSite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://timesheet.example"));
                                getActivity().startActivity(openSite);
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    }
            );

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Message dialog with a single OK button, filled from the same "dtitle" and "dtext" arguments
     * as GoToSiteDialog.
     */
    public static class SimpleDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            Bundle args = getArguments();
            String title = "";
            String text = "";
            if (args != null) {
                title = args.getString("dtitle");
                text = args.getString("dtext");
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            if (!title.isEmpty()) {
                builder.setTitle(title);
            }
            builder.setMessage(text);
            // The empty handler is enough, since the dialog closes itself on any button press.
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // ok
                        }
                    }
            );

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
