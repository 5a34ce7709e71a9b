/*
 * Gathers the stateless helpers the app calls for files, images, text styling, code-to-label
 * lookups, beacon scan records, NFC, network, locale and location. The class keeps no state of its
 * own beyond the device-model array. Some helpers chain: openFile asks getMimeType for the intent
 * type, and saveFileUsingMediaStore takes its folder from getLastPackageSegment and its name from
 * getUniqueFileNameForMediaStore, which probes isFileExistsInMediaStore. copyFileToInternalStorage
 * checks its target with isInsideDirectory and releases streams with closeQuietly. The three
 * beacon parsers share one marker search, and getGeneratedUUID writes that marker at the offset
 * they test first.
 */
package com.elvinex.attendance.ucheckplusstud.Util;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvinex.attendance.ucheckplusstud.DB.AttendFailedLogSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/* 자주 쓰는 메서드 모음 */
public class CommonUtil {
    /**
     * Model names that checkDeviceHasGPSIssue compares against, case-insensitively.
     */
    public static final String[] GPS_ISSUE_DEVICES = {"Nexus 5", "Nexus 5X", "NEXUS 7", "TG-L900S", "TG-L800S"};

    /**
     * Returns true when the device's Build.MODEL, uppercased, appears inside any entry,
     * uppercased. The containment runs that way round, so model "Nexus 5" matches both the "Nexus
     * 5" and "Nexus 5X" entries, while a model longer than every entry never matches. The loop
     * stops at the first hit.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkDeviceHasGPSIssue() {
        boolean mGpsCheckNeedDevice = false;

        for (int i = 0; i < GPS_ISSUE_DEVICES.length; i++) {
            if (GPS_ISSUE_DEVICES[i].toUpperCase().contains(Build.MODEL.toUpperCase())) {
                mGpsCheckNeedDevice = true;
                break;
            }
        }

        return mGpsCheckNeedDevice;
    }

    /**
     * FileProvider URI를 통해 파일을 외부 앱으로 열기
     */
    public static void openFile(File file, Context context) {
        // A null or missing file is only logged; nothing is started and no exception leaves the
        // method.
        if (file != null && file.exists()) {
            // The authority is the package name plus ".fileprovider". FileProvider.getUriForFile
            // throws IllegalArgumentException unless a provider with that authority is registered
            // and its paths cover the file, and that call sits outside the try below. The result
            // is a content URI, so getMimeType takes its ContentResolver branch.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            String mimeType = getMimeType(context, uri);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            // The read grant lets the receiving app open the content URI even though the file
            // lives in this app's storage.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Below Android N, each app that resolves the intent also receives an explicit grant
            // for the URI, on top of the flag carried by the intent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // A missing handler app is logged at info level and any other failure at error level;
            // neither reaches the caller.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ULog.i("Cannot open file: No application found to handle this file type. " + e.getMessage());
            } catch (Exception e) {
                ULog.e("Cannot open file: An unexpected error occurred. " + e.getMessage());
            }
        } else {
            ULog.e("File does not exist or is null.");
        }
    }

    /**
     * 레거시 방식으로 외부 저장소 다운로드 폴더에 파일 저장.
     *
     * @param fileData 저장할 파일 데이터
     * @param fileName 파일 이름
     * @return 저장된 파일
     * @throws Exception 파일 저장 실패 시 예외 발생
     */
    @SuppressWarnings("deprecation")
    public static File saveFileLegacy(byte[] fileData, String fileName) throws Exception {
        // Builds the path as the public Downloads directory plus "/" plus fileName. A file of the
        // same name is truncated and overwritten, unlike the numbered names the MediaStore path
        // produces. A fileName holding "/" points into a subfolder, which must already exist. IO
        // failures propagate to the caller as declared.
        File targetFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + fileName);

        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            fos.write(fileData);
        }
        return targetFile;
    }

    /**
     * 안드로이드 10(Q, API Level 29) 이상에서 MediaStore API를 사용하여
     * 파일을 저장하고 사용자에게 실제 파일로 보여지도록 하는 핵심 메서드.
     *
     * @param context  애플리케이션 컨텍스트
     * @param fileData 저장할 파일 데이터
     * @param fileName 원본 파일 이름 (중복 시 변경됨)
     * @return 캐시 디렉토리에 만들어 둔 파일 복사본
     * @throws Exception 파일 저장 실패 시 예외 발생
     */
    public static File saveFileUsingMediaStore(Context context, byte[] fileData, String fileName) throws Exception {
        // RELATIVE_PATH is "Download/" plus the last package segment, so for this package files
        // land in Download/ucheckplusstud.
        String mediaPath = Environment.DIRECTORY_DOWNLOADS + File.separator + getLastPackageSegment(context);
        // The unique name is chosen before the insert, so the MediaStore row and the cache copy
        // below share it.
        String uniqueFileName = getUniqueFileNameForMediaStore(context, fileName, mediaPath);

        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, uniqueFileName);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, mediaPath); // 저장할 디렉토리 경로

        // MediaStore.Downloads exists from Android Q, matching the API 29 requirement in the
        // javadoc. insert returns null when no row could be created, and that null leads to the
        // exception in the else branch.
        Uri contentUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

        if (contentUri != null) {
            // try-with-resources closes the MediaStore stream before the cache copy is written; a
            // null stream is reported as an exception.
            try (OutputStream os = resolver.openOutputStream(contentUri)) {
                if (os != null) {
                    os.write(fileData);
                } else {
                    throw new Exception("Failed to get output stream.");
                }
            }

            // 복사본 만들어둠
            File copyFile = new File(context.getCacheDir(), uniqueFileName);
            // The same bytes go to the app cache directory under the unique name. That cache file,
            // not the MediaStore entry, is what the caller gets back.
            try (FileOutputStream fos = new FileOutputStream(copyFile)) {
                fos.write(fileData);
            }

            return copyFile;
        } else {
            throw new Exception("Failed to create new MediaStore record.");
        }
    }


    /**
     * 패키지 이름의 마지막 부분을 추출하여 반환합니다.
     *
     * @param context 애플리케이션 컨텍스트
     * @return 모바일 폴더명에 쓰이는 문자열 ex) com.example.app -> app
     */
    public static String getLastPackageSegment(Context context) {
        String packageName = context.getPackageName();
        // Takes the text after the last dot, so com.elvinex.attendance.ucheckplusstud gives
        // ucheckplusstud. A name without any dot is returned whole.
        int lastIndex = packageName.lastIndexOf('.');
        if (lastIndex != -1) {
            return packageName.substring(lastIndex + 1);
        }
        return packageName;
    }

    /**
     * MediaStore에 파일을 저장할 때, 중복되는 이름이 있다면
     * 파일 이름에 넘버링을 추가하여 고유한 이름을 반환합니다.
     *
     * @param context      애플리케이션 컨텍스트
     * @param fileName     원본 파일 이름
     * @param relativePath 파일이 저장될 Relative Path
     * @return 중복되지 않는 고유한 파일 이름
     */
    public static String getUniqueFileNameForMediaStore(Context context, String fileName, String relativePath) {
        String baseName;
        String extension = "";

        // Only a dot after the first character starts an extension. "report.tar.gz" splits into
        // "report.tar" and ".gz", while ".nomedia" keeps the whole name as its base and gets no
        // extension.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            baseName = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        } else {
            baseName = fileName;
        }

        // Each candidate is rebuilt from the base name, so numbers do not stack. If "report.pdf"
        // and "report (1).pdf" both exist, the loop tries "report (1).pdf", then "report (2).pdf",
        // and returns the latter. Each pass runs one MediaStore query, and the loop goes on until
        // a free name is found.
        int count = 1;
        while (isFileExistsInMediaStore(context, fileName, relativePath)) {
            fileName = baseName + " (" + count + ")" + extension;
            count++;
        }
        return fileName;
    }

    /**
     * 주어진 이름과 상대 경로를 가진 파일이 MediaStore에 이미 존재하는지 확인합니다.
     *
     * @param context      애플리케이션 컨텍스트
     * @param fileName     검사할 파일 이름
     * @param relativePath 검사할 상대 경로
     * @return 파일이 존재하면 true, 그렇지 않으면 false
     */
    public static boolean isFileExistsInMediaStore(Context context, String fileName, String relativePath) {
        ContentResolver resolver = context.getContentResolver();
        // From Android Q the Downloads collection is queried; earlier versions use the generic
        // external Files collection.
        Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Downloads.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");

        String[] projection = {MediaStore.MediaColumns._ID};
        // A match needs both the display name and the folder; the same name in another folder does
        // not count.
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " = ?";
        // The stored RELATIVE_PATH carries a trailing slash, so a path such as "Download/app" is
        // compared as "Download/app/".
        String[] selectionArgs = new String[]{fileName, relativePath + "/"};

        Cursor cursor = null;
        try {
            cursor = resolver.query(collection, projection, selection, selectionArgs, null);
            // A null cursor counts as not existing, and any row at all counts as a match. The
            // finally block closes the cursor both on return and when the query throws.
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * String URI 형식 URI로부터 file확장명 읽기
     */
    public static String getFileExtensionFromMimeType(Context context, Uri uri) {
        // The uri must carry a scheme, because getScheme() is dereferenced directly.
        String extension;

        // Content URI인 경우
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            // For content URIs the extension comes from the provider's MIME type, so "image/png"
            // gives "png". An unknown or null type yields null.
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            // Other URIs are treated as file paths: the path is rewrapped as a file URI and the
            // extension is read from its text, which gives an empty string when the name has none.
            String path = Uri.fromFile(new File(uri.getPath())).toString();
            extension = MimeTypeMap.getFileExtensionFromUrl(path);
        }

        return extension;
    }

    /**
     * 비트맵(이미지) 파일 로컬에 저장
     */
    public static void saveBitmapToFile(Bitmap bitmap, String filePath) {
        OutputStream out = null;

        try {
            File file = new File(filePath);
            // createNewFile creates the file only when it is absent; an existing file is then
            // truncated by the stream and rewritten.
            file.createNewFile();
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Failures are printed and not rethrown, so the caller cannot tell whether the file
            // was written.
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 원형으로 자르기
     */
    public static Bitmap getCroppedBitmap(Bitmap source) {
        // The output is ARGB_8888 and the same size as the source, so pixels outside the circle
        // can stay fully transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Rect sourceRect = new Rect(0, 0, source.getWidth(), source.getHeight());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int cx = source.getWidth() / 2;
        int cy = source.getHeight() / 2;
        // The radius is the smaller half-side, so the circle fits inside the bitmap. For example, a
        // 200x100 source gets radius 50 around (100,50).
        canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);
        // SRC_IN keeps source pixels only where the canvas already holds the circle. The second
        // draw therefore copies the image into the disc and leaves the corners transparent;
        // swapping the two draws would lose the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, sourceRect, sourceRect, paint);
        return output;
    }

    /**
     * 부분색 변경
     */
    public static void setSpanColoredString(TextView textView, String targetString, String spanText, int spanTextColor) {
        // The text is set as SPANNABLE so that getText() returns a Spannable, which the cast below
        // relies on to add spans.
        textView.setText(targetString, TextView.BufferType.SPANNABLE);
        // An empty span text, or one longer than the target, leaves the plain text set above with
        // no color.
        if (!TextUtils.isEmpty(spanText) && spanText.length() <= targetString.length()) {
            Spannable spanStr = (Spannable) textView.getText();

            // 정규식 특수문자 이스케이프
            String specialChar = Pattern.quote(spanText);
            Pattern specialCharRegExp = Pattern.compile("([" + specialChar + "G])");
            // The regex matches single characters from a class built from spanText, and the number
            // of matches sets how many passes the coloring loop below makes.
            Matcher matcher = specialCharRegExp.matcher(targetString);
            int matchCount = 0;
            while (matcher.find()) {
                matchCount++;
            }

            // Each pass finds the next occurrence of spanText, ignoring case, at or after
            // fromIndex, colors it, and jumps past it, so colored ranges never overlap. For
            // example, target "Ab ab" with span "ab" gets ranges 0–2 and then 3–5. Once no
            // occurrence is left, the remaining passes do nothing.
            int fromIndex = 0;
            for (int i = 0; i < matchCount; i++) {
                int spanTextStartPoint = targetString.toLowerCase().indexOf(spanText.toLowerCase(), fromIndex);
                if (spanTextStartPoint >= 0) {
                    spanStr.setSpan(new ForegroundColorSpan(spanTextColor), spanTextStartPoint, spanTextStartPoint + spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fromIndex = spanTextStartPoint + spanText.length();
                }
            }
        }
    }

    /**
     * 부분색 및 크기 변경
     */
    public static void setSpanSizeAndColorChangedString(TextView textView, String targetString, String spanText, int spanTextSize, int spanTextColor) {
        textView.setText(targetString, TextView.BufferType.SPANNABLE);
        Spannable spanStr = (Spannable) textView.getText();

        // Only the first case-sensitive occurrence is styled. spanText must occur in targetString:
        // otherwise indexOf returns -1 and setSpan throws.
        int spanTextStartPoint = targetString.indexOf(spanText);
        // The true flag makes spanTextSize a dp value scaled with screen density; both spans cover
        // the same range.
        spanStr.setSpan(new AbsoluteSizeSpan(spanTextSize, true), spanTextStartPoint, spanTextStartPoint + spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(spanTextColor), spanTextStartPoint, spanTextStartPoint + spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 현재 버전 출력
     */
    public static String getVersionString(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(context.getString(R.string.app_version));
        // The version text is a literal appended after the resource label, so it does not follow
        // the installed package, unlike getCurrentVersionCode, which asks PackageManager.
        String version = "2.0.15(117)";

        stringBuilder.append(version);
        return stringBuilder.toString();
    }

    /**
     * 현재 버전코드 출력
     */
    public static int getCurrentVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the deprecated int field; 0 is returned when the package lookup
            // fails.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 로컬의 모든 유저데이터 삭제(로그아웃)
     */
    public static void clearAllLocalUserData(Context context) {
        // The three model singletons are cleared first and outside the try, so a failure here
        // stops the method before files and databases are touched.
        Setting.getInstance(context).clearData();
        UniversityInformation.getInstance(context).clearData();
        UserInformation.getInstance(context).clearData();

        // Both helpers take their database version from string resources. Integer.parseInt throws
        // NumberFormatException if such a value is not numeric, and that also happens before the
        // try.
        LectureSQLiteHelper lectureSQLiteHelper = new LectureSQLiteHelper(
                context,
                "lecture.sqlite",
                null,
                Integer.parseInt(context.getString(R.string.db_version)));

        AttendFailedLogSQLiteHelper attendFailedLogSQLiteHelper = new AttendFailedLogSQLiteHelper(
                context,
                "log.sqlite",
                null,
                Integer.parseInt(context.getString(R.string.log_db_version)));

        try {
            // The icon.png stored in the files directory is deleted if present; a failed delete is
            // only logged.
            File file = new File(context.getFilesDir() + "/icon.png");
            if (file.exists()) {
                if (file.delete()) {
                    ULog.i("로컬에 저장된 CI 이미지 발견됨. 삭제완료.");
                } else {
                    ULog.e("[오류] 로컬에 저장된 CI 이미지가 발견되었으나 삭제에 실패함.");
                }
            }

            // Each helper's onCreate runs on its writable database, and getWritableDatabase opens
            // or creates the file first. If the first call throws, the second is skipped and the
            // empty catch drops the exception.
            lectureSQLiteHelper.onCreate(lectureSQLiteHelper.getWritableDatabase());
            attendFailedLogSQLiteHelper.onCreate(attendFailedLogSQLiteHelper.getWritableDatabase());
        } catch (Exception e) {
        } finally {
            // Both helpers are closed whether or not the steps above succeeded.
            lectureSQLiteHelper.close();
            attendFailedLogSQLiteHelper.close();
        }
    }

    /**
     * 주어진 URL을 외부 앱(브라우저)으로 열기
     */
    public static void openWebpageByUrl(Context context, String redirectUrl) {
        // No exception is caught here: when no app can view the URL, startActivity throws
        // ActivityNotFoundException to the caller. The intent has no FLAG_ACTIVITY_NEW_TASK, so
        // the context passed in should be an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(Uri.parse(redirectUrl));
        context.startActivity(intent);
    }

    /**
     * AES 해시 생성
     *
     * @return hash
     */
    public static String getAESHash() {
        // The date is formatted in the Asia/Seoul zone whatever the device zone, so the result
        // changes at Seoul midnight. getIsUpdatedInToday uses the device zone instead.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        StringBuilder stringBuilder = new StringBuilder();
        // The result is the eight-digit yyyyMMdd date followed by a fixed suffix; no hashing is
        // done here.
        stringBuilder.append(dateFormat.format(new Date()));
        stringBuilder.append("AES_HASH_SECRET_PLACEHOLDER");

        return stringBuilder.toString();
    }

    /**
     * 공결여부 파라미터를 통해 공결 상태값 출력
     */
    public static String getLeaveStatusFromLectureTypeCode(Context context, int leave_yn) {
        // Codes 1, 2, 3, 4 and 6 have labels; 5, 0 and any other value fall to the unknown-status
        // string.
        switch (leave_yn) {
            case 1:
                return context.getString(R.string.attend_normal_lecture_tag);
            case 2:
                return context.getString(R.string.attend_suppliment_lecture_tag);
            case 3:
                return context.getString(R.string.attend_rest_lecture_tag);
            case 4:
                return context.getString(R.string.attend_special_lecture_tag);
            case 6:
                return context.getString(R.string.attend_rest_official_tag);
            default:
                return context.getString(R.string.unknown_status_type_string);
        }
    }

    /**
     * 요일숫자 전달시 요일 글자 리턴
     */
    public static String getStringDay(int strDay, Context context) {
        String returnDay = null;
        // Numbering runs from 1 for Sunday to 7 for Saturday, the same as java.util.Calendar
        // DAY_OF_WEEK. Any other number returns null.
        switch (strDay) {
            case 1:
                returnDay = context.getString(R.string.day_string_sun);
                break;
            case 2:
                returnDay = context.getString(R.string.day_string_mon);
                break;
            case 3:
                returnDay = context.getString(R.string.day_string_tue);
                break;
            case 4:
                returnDay = context.getString(R.string.day_string_wed);
                break;
            case 5:
                returnDay = context.getString(R.string.day_string_thu);
                break;
            case 6:
                returnDay = context.getString(R.string.day_string_fri);
                break;
            case 7:
                returnDay = context.getString(R.string.day_string_sat);
                break;
        }
        return returnDay;
    }

    /**
     * 요일숫자 전달시 요일 글자 리턴
     */
    public static String getStringDay(String strDay, Context context) {

        // Keys are the digit strings "1" to "7", in the same Sunday-first order but with short
        // labels. A key such as "01", " 1" or null finds nothing and returns null. The map is
        // rebuilt on each call.
        HashMap<String, String> dayMap = new HashMap<String, String>();
        dayMap.put("1", context.getString(R.string.day_string_sun_short));
        dayMap.put("2", context.getString(R.string.day_string_mon_short));
        dayMap.put("3", context.getString(R.string.day_string_tue_short));
        dayMap.put("4", context.getString(R.string.day_string_wed_short));
        dayMap.put("5", context.getString(R.string.day_string_thu_short));
        dayMap.put("6", context.getString(R.string.day_string_fri_short));
        dayMap.put("7", context.getString(R.string.day_string_sat_short));

        return dayMap.get(strDay);
    }

    /**
     * 이의신청 여부 전달시 상태값 출력
     */
    public static String getStringFromObjectionCode(Context context, int objection) {
        // -1, 1, 2 and 3 map to labels and 4 returns an empty string; every other value, including
        // 0, gives the unknown-status text.
        switch (objection) {
            case -1:
                return context.getString(R.string.objection_disable);
            case 1:
                return context.getString(R.string.objection_nothing);
            case 2:
                return context.getString(R.string.objection_processing);
            case 3:
                return context.getString(R.string.objection_done);
            case 4:
                return "";
            default:
                return context.getString(R.string.unknown_status_type_string);
        }
    }

    /**
     * 오늘 업데이트기록이 있는지 확인(자정이 지나면 초기화됨 자연히)
     */
    public static boolean getIsUpdatedInToday(Context context) {
        String lastUpdateDate = Setting.getInstance(context).getLastUpdateDate();
        // Today's date is formatted as yyyyMMdd with the device's default zone and locale.
        String todayDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

        boolean isUpdatedInToday = false;
        if (!TextUtils.isEmpty(lastUpdateDate)) {
            // The stored value only has to start with today's yyyyMMdd, so a stored timestamp made
            // of the date followed by a time still matches. A null or empty value means not
            // updated. Nothing is reset here: the result turns false once the device date moves
            // on.
            isUpdatedInToday = lastUpdateDate.startsWith(todayDate);
        }
        return isUpdatedInToday;
    }

    /**
     * 구분자를 기준으로 Json Array를 String으로 직렬화
     */
    public static String getSerializedJsonArrayString(JSONArray jsonArray, String separator) {
        StringBuilder serializedBuilder = new StringBuilder("");
        try {
            if (jsonArray != null) {
                // A null array, an empty array or an empty separator all give "". Elements whose
                // string form is empty are left out, and ["a","b","c"] with "," gives "a,b,c".
                if (!TextUtils.isEmpty(separator) && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (!TextUtils.isEmpty(jsonArray.getString(i))) {
                            serializedBuilder.append(jsonArray.getString(i));
                            if (i != jsonArray.length() - 1) {
                                serializedBuilder.append(separator);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and whatever was built so far is returned.
            ULog.e("[오류] JSON Array 직렬화 실패 : " + e.getMessage());
        }

        return serializedBuilder.toString();
    }

    /**
     * 구분자를 기준으로 직렬화 된 String에서 ArrayList 추출
     */
    public static ArrayList<String> getArrayListFromSerializedJsonString(String serializedString, String separator) {
        ArrayList<String> arrayList = new ArrayList<>();

        // Empty or null input, or an empty separator, gives an empty list.
        if (!TextUtils.isEmpty(serializedString) && !TextUtils.isEmpty(separator)) {
            // split treats separator as a regular expression, so a separator like "|" or "." needs
            // escaping, as in the Java literal "\\|". Trailing empty pieces are dropped: "a,b,,"
            // split on "," gives [a, b], while an empty piece in the middle stays.
            String tempArray[] = serializedString.split(separator);
            for (int i = 0; i < tempArray.length; i++) {
                arrayList.add(tempArray[i]);
            }
        }

        return arrayList;
    }

    /**
     * 출석상태 번호 전달시 글자 출력
     */
    public static String getStringFromAttendCode(Context context, int attendState) {
        String[] tags = {
                context.getString(R.string.attend_state_tag_failed),
                context.getString(R.string.attend_state_tag_attend),
                context.getString(R.string.attend_state_tag_lateness),
                context.getString(R.string.attend_state_tag_not_attend),
                context.getString(R.string.attend_state_tag_leave),
                context.getString(R.string.attend_state_tag_half)};
        // attendState indexes the array directly, so only 0 to 5 are valid: failed, attend,
        // lateness, not attend, leave and half, in that order. Any other value throws
        // ArrayIndexOutOfBoundsException.
        return tags[attendState];
    }

    /**
     * 외부 스토리지 읽기 전용 여부 체크
     */
    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        // Returns true only for MEDIA_MOUNTED_READ_ONLY; an unmounted or absent volume reports
        // false here, which is why callers also check isExternalStorageAvailable.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * 외부 스토리지 사용 가능 여부 체크
     */
    public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        // Returns true only for the writable MEDIA_MOUNTED state, so a read-only mount returns
        // false.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * 주어진 문자열을 외부 저장소 다운로드 폴더에 파일로 저장하고 미디어 스캔 요청.
     */
    public static boolean startFileDownload(String contents, String fileName, Context context) {
        boolean isSuccess = false;
        boolean available = isExternalStorageAvailable();
        boolean readOnly = isExternalStorageReadOnly(); // read-only access
        // Storage must be mounted and writable; otherwise false is returned before any file is
        // touched and no scan is requested.
        if (!available || readOnly) {
            ULog.e("외장 스토리지를 사용할 수 없습니다!");
            return false;
        }

        String pathToExternalStorage = Environment.getExternalStorageDirectory().toString();

        // The target is the Download folder under the external storage root; an existing file with
        // the same name is overwritten.
        File logFile = new File(pathToExternalStorage + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(logFile);
            // Contents are encoded as UTF-8.
            outputStream.write(contents.getBytes(Charset.forName("UTF-8")));
            outputStream.close();

            ULog.i("Writing file" + logFile);
            isSuccess = true;
        } catch (IOException e) {
            ULog.e("Error writing " + logFile + " / " + e);
            isSuccess = false;
        } catch (Exception e) {
            ULog.e("Failed to save file : " + e);
            isSuccess = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    ULog.e("Failed to close output stream : " + e.toString());
                }
            }
        }

        // The media-scan broadcast is sent after the finally block whether or not the write
        // succeeded; the return value carries the outcome.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(logFile)));
        return isSuccess;
    }

    /**
     * 파일 업로드 (multipart/form-data)
     */
    public void startFileUpload(String requestURL, String uploadFilePath) {
        // Unlike every other method here, this one is an instance method, so callers need a
        // CommonUtil object. It returns nothing and only logs, so the outcome is visible only in
        // the log.
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        // The boundary is fixed, and the header, the part delimiter and the closing delimiter
        // below must all use the same value: "--" goes before it and, on the closing line, after
        // it as well.
        final String boundary = "*****";
        int bytesRead = 0;
        int bytesAvailable = 0;
        int bufferSize = 0;
        final int maxBufferSize = 1024;

        FileInputStream inputStream = null;
        DataOutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            inputStream = new FileInputStream(uploadFilePath);

            URL url = new URL(requestURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Content-Type announces the boundary that the body below uses.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // The part is named uploadedfile, and its filename is the full local path as given,
            // not just the last segment; no Content-Type is sent for the part.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + uploadFilePath + "\"" + lineEnd);

            // The empty line ends the part headers, and the file bytes follow.
            outputStream.writeBytes(lineEnd);

            // Chunks are at most 1024 bytes and sized by available(). When available() reports 0,
            // the next read asks for 0 bytes and returns 0, which ends the loop.
            bufferSize = Math.min(inputStream.available(), maxBufferSize);
            byte buffer[] = new byte[bufferSize];

            // Read file
            bytesRead = inputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bufferSize = Math.min(inputStream.available(), maxBufferSize);
                bytesRead = inputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes(lineEnd);
            // Closing delimiter: "--*****--" followed by CRLF.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            ULog.i("파일 기록 완료");

            inputStream.close();
            outputStream.flush();
            // getInputStream sends the request and waits for the response; each byte of the body
            // is appended as one char and logged.
            InputStream responseStream = connection.getInputStream();
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                int ConvertInt = responseStream.read();
                if (ConvertInt == -1) {
                    break;
                } else {
                    stringBuilder.append((char) ConvertInt);
                }
            }
            ULog.i("파일 업로드 결과 = " + stringBuilder.toString());
            outputStream.close();
        } catch (Exception e) {
            // Any exception is only logged, including the IOException getInputStream throws for a
            // status of 400 or above.
            ULog.e("[오류] 파일 업로드 예외 발생 " + e.getMessage());
        } finally {
            // The finally block closes both streams and disconnects even after an exception;
            // closeQuietly tolerates the streams already closed above.
            closeQuietly(inputStream, outputStream);
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * 문자열에서 문자, 숫자, '-', '_'만 골라서 반환
     */
    public static String getStringOfLettersOrDigitsOnly(String str) {
        StringBuilder result = new StringBuilder("");

        if (!TextUtils.isEmpty(str)) {
            for (int i = 0; i < str.length(); i++) {
                // Character.isLetter and isDigit accept any Unicode letter or digit, Hangul
                // included; of the other characters, only '-' and '_' are kept. "a b-1!" becomes
                // "ab-1", and null or empty input gives "".
                if (Character.isLetter(str.charAt(i)) || Character.isDigit(str.charAt(i)) || String.valueOf(str.charAt(i)).equalsIgnoreCase("-") || String.valueOf(str.charAt(i)).equalsIgnoreCase("_")) {
                    result.append(str.charAt(i));
                }
            }
        }

        return result.toString();
    }

    /**
     * Byte[]을 Hex 말그대로 그대로 문자열로 변환
     *
     * @param b 바이트 배열
     * @return String
     */
    public static String byteArrayToHex(byte[] b) {
        // Null or empty input returns null, not an empty string.
        if (b == null || b.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking turns the signed byte into a value from 0 to 255. Prefixing "0" and keeping
            // the last two characters pads each byte to two digits: 0x0A gives "0a" and 0xFF gives
            // "0ff", then "ff". Letters are lowercase.
            int v = b[i] & 0xff;
            String hexstr = "0" + Integer.toHexString(v);
            sb.append(hexstr.substring(hexstr.length() - 2));
        }
        return sb.toString();
    }

    /**
     * Beacon ScanRecord로부터 UUID 파싱
     *
     * @return UUID
     */
    public static String parseBTUUIDFromScanRecord(byte[] scanRecord) {
        String uuid = "";
        if (scanRecord == null || scanRecord.length == 0) {
            return uuid;
        }

        try {
            // Start offsets 2 to 5 are tried in order; a record matches when bytes startByte+2 and
            // startByte+3 are 0x02 and 0x15. The 16 UUID bytes follow at startByte+4, so with
            // startByte 2 they are bytes 6 to 21. A record too short for an offset makes the array
            // access throw, which ends the search and leaves "".
            for (int startByte = 2; startByte <= 5; startByte++) {
                if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && ((int) scanRecord[startByte + 3] & 0xff) == 0x15) {     // Identifies a Beacon
                    byte[] proximityUUID = new byte[16];
                    System.arraycopy(scanRecord, startByte + 4, proximityUUID, 0, 16);
                    String hex = byteArrayToHex(proximityUUID);  // Here is your Beacons UUID
                    // The 32 hex digits are grouped 8-4-4-4-12 with dashes, so
                    // "0123456789abcdef0123456789abcdef" becomes
                    // "01234567-89ab-cdef-0123-456789abcdef".
                    uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
                    break;
                }
            }
            if (!TextUtils.isEmpty(uuid)) {
                // Uppercasing happens only when a UUID was found; the result is "" when no offset
                // matched, the input was empty or parsing failed.
                uuid = uuid.toUpperCase(Locale.KOREA);
            }
        } catch (Exception e) {
            ULog.e("[오류] ScanRecord로부터 UUID 파싱 실패 : " + e.getMessage());
        } finally {
            return uuid;
        }
    }

    /**
     * Beacon ScanRecord로부터 Major 파싱
     */
    public static int parseBTMajorFromScanRecord(byte[] scanRecord) {
        int major = -1;
        if (scanRecord == null || scanRecord.length == 0) {
            return major;
        }

        try {
            for (int startByte = 2; startByte <= 5; startByte = startByte + 1) {
                if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && ((int) scanRecord[startByte + 3] & 0xff) == 0x15) {     // Identifies a Beacon
                    // Major sits right after the UUID, at startByte+20 and +21, and is read
                    // big-endian: bytes 0x12 and 0x34 give 0x1234 = 4660, so values range from 0
                    // to 65535. -1 means no marker was found or the record was too short.
                    major = ((scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff));     // Your Major is technically a 2 bytes integer
                    break;
                }
            }
        } catch (Exception e) {
            ULog.e("[오류] ScanRecord로부터 Major값 파싱 실패 : " + e.getMessage());
        } finally {
            return major;
        }
    }

    /**
     * Beacon ScanRecord로부터 Minor 파싱
     */
    public static int parseBTMinorFromScanRecord(byte[] scanRecord) {
        int minor = -1;
        if (scanRecord == null || scanRecord.length == 0) {
            return minor;
        }

        try {
            for (int startByte = 2; startByte <= 5; startByte = startByte + 1) {
                if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && ((int) scanRecord[startByte + 3] & 0xff) == 0x15) {     // Identifies a Beacon
                    // Minor follows Major at startByte+22 and +23, with the same big-endian
                    // reading and -1 for no result; with startByte 2 these are bytes 24 and 25.
                    minor = ((scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff));     // Minor is a 2 bytes integer
                    break;
                }
            }
        } catch (Exception e) {
            ULog.e("[오류] ScanRecord로부터 Minor값 파싱 실패 : " + e.getMessage());
        } finally {
            return minor;
        }
    }


    /**
     * 수신 신호강도(RSSI)로 거리 추정
     *
     * @param rssi RSSI
     * @return 추정된 거리(string, '#.###'의 형식, m가 붙음)
     */
    public static String getDistance(double rssi) {
        /*
         * RSSI to Distance 계산법
         *
         * 계산식 [(10 ^ ((RSSI - α)/β))]
         * 쓰이는 변수 α와 β는 디바이스별로 판이하게 다르기 때문에, 정확한 계산은 불가능
         * */
        double scanRecord_Alpha = -62;  // 기준: RSSI가 어느정도 값일 때 1m로 설정할 것인가
        double scanRecord_Beta = -25;  // 기준: (거리차이) m마다 RSSI가 얼마나 떨어지는가

        // With α = -62 and β = -25, RSSI -62 gives 10^0 = "1m", -87 gives 10^1 = "10m" and -37
        // gives 10^-1 = "0.1m"; weaker signals give longer distances.
        double distance = Math.pow(10, (rssi - scanRecord_Alpha) / scanRecord_Beta);    //단위: m, (거리차이) 값을 갖는다.

        // The pattern #.### keeps up to three decimals and drops trailing zeros. The decimal
        // separator follows the default locale, so the text is for display, not for parsing back.
        DecimalFormat format = new DecimalFormat("#.###");
        String distanceText = format.format(distance) + "m";

        return distanceText;
    }


    /**
     * 로컬네임, 블루투스 클래스, 맥 주소로부터 ScanRecord[] Generate
     */
    public static byte[] getGeneratedUUID(String localName, String btClass, String macAddress) {
        byte[] scanRecord = null;
        String sampleBTUUID = "0000fff0-0000-1000-8000-00805f9b34fb";  // 가짜 값으로 대입한 것.
        try {
            StringBuilder indexKeyword = new StringBuilder();
            indexKeyword.append("");
            // localName is appended as is, so null becomes the text "null", while btClass and
            // macAddress are skipped when null. The fixed UUID string is always appended last, so
            // the result has at least its 36 characters.
            indexKeyword.append(localName);

            if (btClass != null) {
                indexKeyword.append(btClass.toString());
            }

            if (macAddress != null) {
                indexKeyword.append(macAddress);
            }

            indexKeyword.append(sampleBTUUID);

            while (indexKeyword.length() < 32) {
                indexKeyword.append("0");
            }

            // getBytes uses the platform default charset; for ASCII input each character becomes
            // one byte.
            scanRecord = indexKeyword.toString().getBytes();

            // Bytes 4 and 5 are overwritten with 2 and 21, which are 0x02 and 0x15, the marker the
            // parse methods test first at startByte 2. Parsing this array therefore reads the UUID
            // from bytes 6 to 21, Major from 22 and 23 and Minor from 24 and 25, all inside the
            // 36-byte minimum.
            scanRecord[4] = 2;
            scanRecord[5] = 21;
        } catch (Exception e) {
            ULog.e("[오류] 로컬네임, 블루투스 클래스, 맥 주소로부터 ScanRecord[] Generate 실패");
        }
        return scanRecord;
    }


    /**
     * 기기에 설정된 언어를 반환. 언어가 인식되지 않는다면 기본 값으로 'ko'를 반환한다.
     */
    public static String getDeviceLanguage(Context context) {
        String deviceLanguage = "ko";
        // From Android N the first entry of the configured locale list is used, and earlier
        // versions read the single deprecated locale field. Either way the result is a language
        // code such as "en" or "ko".
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceLanguage = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            deviceLanguage = context.getResources().getConfiguration().locale.getLanguage();
        }

        if (!TextUtils.isEmpty(deviceLanguage)) {
            // A value containing the Korean word for Korea is mapped to "ko"; other values lose
            // any '_', any '-' and surrounding spaces. An empty code falls back to "ko".
            if (deviceLanguage.contains("한국")) {
                deviceLanguage = "ko";
            } else {
                deviceLanguage = deviceLanguage.replace("_", "").replace("-", "").trim();
            }
        } else {
            deviceLanguage = "ko"; // 일단 기본값은 한국어로
        }
        return deviceLanguage;
    }

    /**
     * 현재 디바이스의 네트워크 연결 상태 반환
     */
    public static String getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // No active network gives "Unknown". A cellular connection gets its generation appended,
        // as in "MOBILE(4G)", and other types such as "WIFI" are returned as the platform names
        // them.
        if (info != null) {
            String type = info.getTypeName();
            if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("MOBILE")) {
                return type + "(" + getCellNetworkClass(context) + ")";
            }
            return type;
        }
        return "Unknown";
    }

    /**
     * 셀룰러 망 연결시 망세대를 반환
     */
    private static String getCellNetworkClass(Context context) {
        String _2G = "2G";
        String _3G = "3G";
        String _4G = "4G";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Network types are grouped by generation. LTE is the only 4G entry, so NR, UNKNOWN and
        // any unlisted type come back as "ETC".
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return _2G;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return _3G;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return _4G;
            default:
                return "ETC";
        }
    }

    /**
     * URI로부터 MimeType을 파악
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        // Content URIs, such as the FileProvider URI from openFile, ask the provider for the type.
        // Other URIs take the extension from the URI text, lowercase it and map it; an unknown or
        // missing extension gives null. A URI without a scheme throws on getScheme().
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }


    /**
     * 문자열에서 URL 추출하기
     */
    public static String[] extractLinks(String text) {
        List<String> links = new ArrayList<>();
        // Patterns.WEB_URL also matches a bare host name without a scheme in running text. Matches
        // come back in order of appearance, and no match gives an empty array. text must not be
        // null.
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String url = matcher.group();
            links.add(url);
        }

        return links.toArray(new String[links.size()]);
    }

    /**
     * 주어진 문자열들을 말그대로 동일 문자열로 합치기
     */
    public static String getConcatString(String... datas) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("");

        // A null array gives "". A null element is appended as the text "null", so ("a", null,
        // "b") gives "anullb".
        if(datas != null) {
            for(String data : datas) {
                stringBuilder.append(data);
            }
        }

        return stringBuilder.toString();
    }


    /**
     * NFC로부터 태그 읽어오기(NDEF 포맷 지원)
     */
    public static String getNfcTag(Intent intent, Tag tag) {
        String msg = "";
        // Ndef.get returns null for a tag without NDEF support. The connect call then throws, the
        // catch logs it and returns "", and closeQuietly skips the null.
        Ndef mNdef = Ndef.get(tag);
        try {
            mNdef.connect();
            ULog.e("type : " + mNdef.getType());
            // getNdefMessage reads from the connected tag and is used only for this log line. An
            // empty tag makes it return null, so toString throws and the method returns "". The
            // returned text comes from the intent extras below.
            ULog.e("type : " + mNdef.getNdefMessage().toString());
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);

            // Without NDEF message extras in the intent, the result is "" even when the tag itself
            // could be read.
            if (rawMsgs != null) {
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }

                // Only the first record of the first message is read, and its raw payload is
                // decoded with the platform default charset. For an NDEF Text record that payload
                // begins with a status byte and the language code, which stay in the returned
                // string. An empty message array throws and yields "".
                byte[] payload = msgs[0].getRecords()[0].getPayload();
                msg = new String(payload);
                return msg;
            }
            return "";
        } catch (Exception e) {
            ULog.e("empty nfc tag : " + e.getMessage());
            return msg;
        } finally {
            // The Ndef connection is closed on every path, the early returns included.
            closeQuietly(mNdef);
        }
    }

    /**
     * NFC Mac 주소 가져오기
     */
    public static String getNfcMAC(Intent intent) {
        StringBuffer sb = new StringBuffer();
        // The tag identifier from the intent is written as two-digit lowercase hex bytes joined by
        // colons, so bytes 0x04, 0xA1 and 0x3F give "04:a1:3f". With no identifier extra the
        // result is null, and an empty identifier gives "".
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id != null) {
            String mac = null;
            for (int i = 0; i < id.length; i++) {
                mac = Integer.toHexString(id[i] & 0xFF);
                if (!TextUtils.isEmpty(mac)) {
                    if (mac.length() == 1) {
                        mac = "0" + mac;
                    }
                    sb.append(mac);
                    if (i < id.length - 1) {
                        sb.append(":");
                    }
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * 비트맵을 JPEG로 압축해서 버퍼에 쓰고 데이터(이미지 바이너리)를 리턴함
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100 still compresses lossily and carries no alpha channel; the encoded
        // image is returned from memory as one array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * 기기자체 비트맵 리사이징 해서 지정한 사이즈로 줄이기
     *
     * @param resizeSize 리사이징 타겟 사이즈 (가로, 세로 모두 이 사이즈보다 작으면 그대로 반환)
     * @param ratioWidth 사이즈를 계산할 때 살릴 축 width or height (true면 width기준으로 줄어든다.)
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int resizeSize, boolean ratioWidth) {
        // Resizing happens when either side is at least resizeSize. A null bitmap, or one with
        // both sides smaller, is returned unchanged.
        if (bm != null && (bm.getWidth() >= resizeSize || bm.getHeight() >= resizeSize)) {
            ULog.e("비트맵 리사이즈 필요, 가로 : " + bm.getWidth() + " 세로 : " + bm.getHeight());
        } else {
            if (bm != null) {
                ULog.e("비트맵 리사이즈 불필요, 가로 : " + bm.getWidth() + " 세로 : " + bm.getHeight());
            }
            return bm;
        }

        Bitmap resizedBitmap = null;

        int tempWidth = 1;
        int tempHeight = 1;
        // Resize here
        if (ratioWidth) {
            // 가로 기준으로 잡은 resize된 bitmap 사이즈
            tempWidth = resizeSize;
            // The chosen axis becomes resizeSize and the other keeps the aspect ratio, with the
            // cast truncating. A 4000x3000 bitmap with resizeSize 1000 becomes 1000x750 by width.
            // By height, the ratio is 1000/3000 ≈ 0.3333 and the width is (int)(4000 × 0.3333) =
            // 1333, giving 1333x1000.
            float ratio = (float) tempWidth / bm.getWidth();
            tempHeight = (int) (bm.getHeight() * ratio);
        } else {
            // 세로 기준으로 잡은 resize된 bitmap 사이즈
            tempHeight = resizeSize;
            float ratio = (float) tempHeight / bm.getHeight();
            tempWidth = (int) (bm.getWidth() * ratio);
        }

        try {
            resizedBitmap = Bitmap.createScaledBitmap(bm, tempWidth, tempHeight, true); // 여기서 장기간 사용시 OutOfMemory 문제 안생기게 해야함.

            ULog.e("이미지 파일을 가로 : " + tempWidth + " 세로 : " + tempHeight + " 로 리사이즈했습니다.");
            return resizedBitmap;
        } catch (Exception e) {
            ULog.e("이미지 파일 리사이즈 실패 : " + e.getMessage());
            // On failure the original bitmap is returned. On success the source is neither
            // recycled nor changed.
            return bm;
        }
    }

    /**
     * 두 지점 간의 거리를 측정
     */
    public static double getLocationDistance(double fromLat, double fromLong, double targetLat, double targetLong) {
        Location locationStart = new Location("locationA");
        locationStart.setLatitude(fromLat);
        locationStart.setLongitude(fromLong);

        Location locationTarget = new Location("locationA");
        locationTarget.setLatitude(targetLat);
        locationTarget.setLongitude(targetLong);

        // distanceTo returns meters on the WGS84 ellipsoid as a float, widened here to double; the
        // provider name given to both Location objects does not affect the result.
        return locationStart.distanceTo(locationTarget);
    }

    /**
     * 주어진 좌표에 해당하는 주소 리턴
     */
    public static String getCurrentAddress(Context context, double latitude, double longitude) {
        // getFromLocation blocks while the lookup runs, and each failure path shows a Toast, which
        // needs a thread with a Looper.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        List<Address> addresses;
        try {
            // Up to 7 results are requested, but only the first is used.
            addresses = geocoder.getFromLocation(latitude, longitude, 7);
        } catch (IOException ioException) {
            Toast.makeText(context, "지오코더 서비스 사용불가", Toast.LENGTH_LONG).show();
            // Each failure shows a Toast and returns that same Korean message in place of an
            // address, so callers see a plain string in both cases.
            return "지오코더 서비스 사용불가";
        } catch (IllegalArgumentException illegalArgumentException) {
            Toast.makeText(context, "잘못된 GPS 좌표", Toast.LENGTH_LONG).show();
            return "잘못된 GPS 좌표";
        }

        if (addresses == null || addresses.size() == 0) {
            Toast.makeText(context, "주소 미발견", Toast.LENGTH_LONG).show();
            return "주소 미발견";
        } else {
            Address address = addresses.get(0);
            // The first address line is returned with a trailing newline.
            return address.getAddressLine(0).toString() + "\n";
        }
    }

    /**
     * 내부 스토리지로 파일을 복사
     */
    public static String copyFileToInternalStorage(Context context, Uri uri, String targetFolderName) {
        // The provider is asked for the display name, which becomes the target file name. The
        // cursor must have a row: a null cursor throws NullPointerException before the try, and an
        // empty one fails on getString.
        Cursor returnCursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String name = (returnCursor.getString(nameIndex));
        String size = (Long.toString(returnCursor.getLong(sizeIndex)));
        returnCursor.close();
        File file;
        File baseDir;
        // An empty targetFolderName copies into the files directory itself. Otherwise one
        // subfolder is made with mkdir, which creates a single level only, so "a/b" with a missing
        // "a" leaves no folder and the later stream open fails, returning null. targetFolderName
        // must not be null.
        if (!targetFolderName.equals("")) {
            File folder = new File(context.getFilesDir() + "/" + targetFolderName);
            if (!folder.exists()) {
                folder.mkdir();
            }
            baseDir = folder;
            file = new File(context.getFilesDir() + "/" + targetFolderName + "/" + name);
        } else {
            baseDir = context.getFilesDir();
            file = new File(context.getFilesDir() + "/" + name);
        }
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // A display name that resolves outside baseDir, such as "../x", is refused before any
            // stream is opened, and null is returned.
            if (!isInsideDirectory(baseDir, file)) {
                throw new IOException("Invalid file name : " + name);
            }
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(file);
            int read = 0;

            final byte[] buffers = new byte[1024];
            // Copying uses a 1024-byte buffer and writes only as many bytes as each read returned.
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }

            inputStream.close();
            outputStream.close();

        } catch (Exception e) {
            ULog.e("copy file to internal storage failed : " + e.getMessage());
            return null;
        } finally {
            closeQuietly(inputStream, outputStream);
        }

        // The returned path is absolute because it is built from getFilesDir(); null means the
        // copy did not finish.
        return file.getPath();
    }

    /**
     * Closes each given stream or tag that is not null. A failure is only logged, and the rest are
     * still closed.
     */
    private static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) closeable.close();
            } catch (Exception e) {
                ULog.e("Failed to close : " + e.toString());
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The base gets a
     * trailing separator, so a sibling such as files2/x is not taken as inside files, and a path
     * equal to the base itself returns false. IOException from canonicalization propagates to the
     * caller.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }


    /**
     * Server result codes are compared ignoring case and mapped to localized resource strings.
     * Null or empty input gives "". An unknown code gives the generic label, then " : ", then the
     * raw code, so "error.api.foo" becomes that label followed by " : error.api.foo". A new code
     * needs its own branch before the final else.
     */
    public static String getResultMsgResFromResultString(String apiResultMsg, Context context) {
        if (TextUtils.isEmpty(apiResultMsg)) {
            return "";
        }

        if ("error.api.data_not_found".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_data_not_found);
        } else if ("error.api.system_err".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_system_err);
        } else if ("error.api.unknown".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_unknown);
        } else if ("error.api.tokeninvalid".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_tokeninvalid);
        } else if ("error.api.incorrect_id_pwd".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_incorrect_id_pwd);
        } else if ("error.api.user_not_found".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_user_not_found);
        } else if ("error.api.auth_is_empty".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_auth_is_empty);
        } else if ("error.api.phone_change_finished".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_phone_change_finished);
        } else if ("error.api.phone_change_ing".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_phone_change_ing);
        } else if ("error.api.incorrect_phone".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_incorrect_phone);
        } else if ("error.api.location_auth_failed".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_location_auth_failed);
        } else if ("error.api.attendance_not_time".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_attendance_not_time);
        } else if ("error.api.already_processed".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_already_processed);
        } else if ("error.api.room_is_different".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_room_is_different);
        } else if ("error.api.attend_info_is_null".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_attend_info_is_null);
        } else if ("error.api.lecture_is_cancel".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_lecture_is_cancel);
        } else if ("error.api.no_out_check".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_no_out_check);
        } else if ("error.api.not_allowed_time".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_not_allowed_time);
        } else if ("error.api.no_generated_auth_code".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_no_generated_auth_code);
        } else if ("error.api.pass_auth_time".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_pass_auth_time);
        } else if ("error.api.auth_code_incorrect".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_auth_code_incorrect);
        } else if ("error.api.data_is_duplicate".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_data_is_duplicate);
        } else if ("error.api.mac_dup_check".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_mac_dup_check);
        } else if ("error.api.clicker_not_time".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_clicker_not_time);
        } else if ("error.api.date_expire".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_date_expire);
        } else if ("error.api.date_key_invalid".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_date_key_invalid);
        } else if ("error.api.middle_check_no_start".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_middle_check_no_start);
        } else if ("error.api.login_limit".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_login_limit);
        } else if ("error.api.change_phone_in_progress".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_change_phone_in_progress);
        } else if ("error.api.change_phone_today_stop".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_change_phone_today_stop);
        } else if ("error.api.not_setting_apppassword".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_not_setting_apppassword);
        } else if ("error.api.file_not_found".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_file_not_found);
        } else if ("error.api.supplement_not_found".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_supplement_not_found);
        } else if ("error.api.login_not_available".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_login_not_available);
        } else if ("error.api.incorrect_id".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_incorrect_id);
        } else if ("error.api.incorrect_pwd".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_incorrect_pwd);
        } else if ("error.api.not_yet_available".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_not_yet_available);
        } else if ("error.api.objection_is_finished".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_objection_is_finished);
        } else if ("error.api.need_update".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_need_update);
        } else if ("error.api.api_is_untested".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_api_is_untested);
        } else if ("error.api.suspension_account".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_suspension_account);
        } else if ("error.api.uos_incorrect_pwd".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_uos_incorrect_pwd);
        } else if ("error.api.param_check".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_param_check);
        } else if ("error.api.quiz_expired".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_quiz_expired);
        } else if ("error.api.quiz_submission_cnt_wrong".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_quiz_submission_cnt_wrong);
        } else if ("error.api.quiz_wrong_submission".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_quiz_wrong_submission);
        } else if ("error.api.tw_password_err_ap".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_tw_password_err_ap);
        } else if ("error.api.tw_password_err_ag".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_tw_password_err_ag);
        } else if ("error.api.tw_password_err_etc".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.error_api_tw_password_err_etc);
        } else if ("text.api.server_check".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.text_api_server_check);
        } else if ("text.api.attend_check".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.text_api_attend_check);
        } else if ("text.api.attend_processed".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.text_api_attend_processed);
        } else if ("text.api.lateness_check".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.text_api_lateness_check);
        } else if ("text.api.lateness_processed".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.text_api_lateness_processed);
        } else if ("text.api.absence_check".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.text_api_absence_check);
        } else if ("text.api.absence_processed".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.text_api_absence_processed);
        } else if ("text.api.middle_check_success".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.text_api_middle_cheked);
        } else if ("text.api.check_out_success".equalsIgnoreCase(apiResultMsg)) {
            return context.getString(R.string.text_api_check_out_success);
        } else {
            return context.getString(R.string.error_api_another_api_code) + " : " + apiResultMsg;
        }
    }

    /**
     * Picks one of seven signal icons by RSSI thresholds tested from the weakest up. Below -95
     * gives antenna_0, -95 to -91 antenna_1, -90 to -81 antenna_2, -80 to -76 antenna_3, -75 to
     * -71 antenna_4, -70 to -61 antenna_5, and -60 or stronger antenna_6. For example, -85 is not
     * below -90 but is below -80, so it gets antenna_2.
     */
    public static int getAntennaImageRes(int rssi) {
        int antennaImgRes = 0;
        if (rssi < -95) {
            antennaImgRes = R.drawable.antenna_0;
        } else if (rssi < -90) {
            antennaImgRes = R.drawable.antenna_1;
        } else if (rssi < -80) {
            antennaImgRes = R.drawable.antenna_2;
        } else if (rssi < -75) {
            antennaImgRes = R.drawable.antenna_3;
        } else if (rssi < -70) {
            antennaImgRes = R.drawable.antenna_4;
        } else if (rssi < -60) {
            antennaImgRes = R.drawable.antenna_5;
        } else {
            antennaImgRes = R.drawable.antenna_6;
        }

        return antennaImgRes;
    }
}
