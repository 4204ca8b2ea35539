/*
 * Uploads images and videos as multipart POST requests through the application's OkHttp client,
 * and keeps a record of each single-file upload in the local uploadedFile table. uploadImage and
 * uploadVideo each run an AsyncTask. The background step returns a URL already stored for the same
 * path. Otherwise it opens a stream and inserts a row: images are decoded, downsampled if large
 * and re-encoded to a temporary JPEG with their orientation carried over. onPostExecute hands the
 * row id to the listener and callback, then enqueues the request. ProgressRequestBody reports
 * bytes written, UploadProgressListener stores them in that row, and UploadCallback stores the URL
 * or deletes the row. uploadFiles does a blocking batch upload and returns the raw response.
 */
package com.melraro.android.lnas.babyonline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.UploadFile;
import com.melraro.android.kfkt.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UploadHelper {
    
    /**
     * Read once when UploadHelper is initialized; the upload methods below call
     * TheAppLike.httpClient directly.
     */
    static OkHttpClient client = TheAppLike.httpClient;
    
    /**
     * Writes the cumulative number of bytes sent into the UPLOADED_SIZE column of one uploadedFile
     * row.
     */
    public static class UploadProgressListener implements ProgressRequestBody.ProgressListener{
        /**
         * Set in onPostExecute of uploadImage or uploadVideo, before the request is enqueued, to
         * the id of the inserted row.
         */
        private long rowId;
        @Override
        public void onProgress(long uploadedSize) {
            // Called from ProgressRequestBody.writeTo on the thread writing the request, once per
            // chunk of up to 2048 bytes, so each chunk costs one database update.
            ContentValues updateValue = new ContentValues();
            updateValue.put(UploadFile.UPLOADED_SIZE,uploadedSize);
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            db.update(UploadFile.TABLE_NAME,updateValue,"_id=?",new String[]{String.valueOf(rowId)});
        }
    }
    
    /**
     * Keeps the uploadedFile row in line with the outcome and moves the result to the given
     * handler's thread, where onUploadResult runs.
     */
    public static abstract class UploadCallback implements Callback{
        private final Handler mainHandler ;
        private long rowId;
        /**
         * Temporary JPEG made by uploadImage; uploadVideo leaves it null, so only the row is
         * removed for videos.
         */
        File tempFile;
        public UploadCallback(Handler handler){
            mainHandler = handler;
        }
        
        /**
         * Called on every failure path, so a failed upload leaves neither its row nor its
         * temporary file behind.
         */
        private void deleteRecordAndFile(){
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            db.delete(UploadFile.TABLE_NAME,"_id=?",new String[]{String.valueOf(rowId)});
            if(null!=tempFile)
                tempFile.delete();
        }
        
        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // Any HTTP response means the body has already been sent, so the temporary file is no
            // longer needed on either branch.
            if(null!=tempFile)
                tempFile.delete();
            final int code = response.code();
            // Only status 200 counts as success; for example 201 or 500 takes the error branch.
            if(200==code){
                ContentValues updateValue = new ContentValues();
                // The whole response body text is taken as the file's URL and stored in the row,
                // so a later upload of the same path finds it.
                final String url  = response.body().string();
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                updateValue.put(UploadFile.URL,url);
                db.update(UploadFile.TABLE_NAME,updateValue,"_id=?",new String[]{String.valueOf(rowId)});
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUploadResult(url,null,code);
                    }
                });
            }else {
                Log.e("UploadHelper",String.format("uploadImage file response error : %d,%s",response.code(),response.message()));
                // The body is not read in this branch, so it is closed here to release the
                // connection.
                response.body().close();
                deleteRecordAndFile();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null URL with a non-zero HTTP status tells the caller the server
                        // answered but refused the upload.
                        onUploadResult(null,null,code);
                    }
                });
            }
        }
        
        @Override
        public void onFailure(Call call, final IOException e) {
            e.printStackTrace();
            deleteRecordAndFile();

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Code 0 marks a failure that produced no HTTP status.
                    onUploadResult(null,e,0);
                }
            });
        }

        /**
         * Receives one of three shapes: a URL with 200, a null URL with the HTTP status, or an
         * error with code 0.
         */
        public abstract void onUploadResult(String url, Throwable error, int code);
        
    }
    
    public static void uploadImage(final Context context, final Uri uri, final String imageApi, final UploadProgressListener progressListener, final UploadCallback callback){
        new AsyncTask<Void,Void,Object>(){
            
            // Opened in doInBackground and consumed in onPostExecute as the request body, so both
            // steps of the task share it.
            InputStream inStream;
            @Override
            protected Object doInBackground(Void... voids) {
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                String path = uri.getPath();
                // A row with a non-empty URL for the same path means the file was already
                // uploaded; its URL is returned and no request is made.
                Cursor cursor = db.rawQuery("select * from uploadedFile where url is not null AND url !='' AND path = ?", new String[]{String.valueOf(path)});
                String url = null;
                if(cursor.moveToFirst()){
                    url = cursor.getString(cursor.getColumnIndex(UploadFile.URL));
                }
                cursor.close();

                if(!TextUtils.isEmpty(url))
                    return url;


                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // 判断原文件大小，太大了就需要压缩再传
                boolean compressed = false;
                try{
                    inStream = context.getContentResolver().openInputStream(uri);
                    // available() stands in for the file size here; above 200 * 1024 = 204800
                    // bytes the image is downsampled and compressed harder.
                    if (inStream.available()>200*1024) {
                        options.inJustDecodeBounds = true;
                        // A bounds-only decode fills outWidth and outHeight without allocating
                        // pixels, but it consumes the stream, so the stream is reopened below.
                        BitmapFactory.decodeStream(inStream, null,options);
                        // Taller-than-wide images get a 1080 by 1920 target, others 1920 by 1080,
                        // so the limit follows the image's orientation.
                        options.inSampleSize =
                                (options.outHeight>options.outWidth)?AppHelper.calculateInSampleSize(options,1080,1920):AppHelper.calculateInSampleSize(options,1920,1080);
                        options.inJustDecodeBounds = false;
                        inStream.close();
                        inStream = context.getContentResolver().openInputStream(uri);
                        compressed = true;
                    }
                    // decodeStream yields null when the data is not a decodable image; the error
                    // is returned, not thrown, so onPostExecute routes it to onFailure.
                    Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);
                    if (null == bitmap) {
                        inStream.close();
                        return new IOException(context.getString(R.string.read_file_error));
                    }
                    
                    // The orientation is read from the source before re-encoding, because a Bitmap
                    // written with compress carries no EXIF data.
                    ExifInterface exifInterface = new ExifInterface(uri.getPath());
                    int orientation;
                    orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                    
                    //输出到文件流
                    
                    callback.tempFile = context.getFileStreamPath("temp-"+SystemClock.elapsedRealtime() + uri.getLastPathSegment());
                    FileOutputStream fOut = new FileOutputStream(callback.tempFile);
                    // Downsampled images use quality 75 and the rest 95.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, compressed?75:95, fOut);
                    
                    bitmap.recycle();
                    fOut.close();
                    // 恢复文件方向信息
                    exifInterface = new ExifInterface(callback.tempFile.getPath());
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(orientation));
                    exifInterface.saveAttributes();
                    
                    inStream.close();

                    // The temporary file becomes the upload stream, and its available() gives the
                    // SIZE stored in the row.
                    inStream =  new FileInputStream(callback.tempFile);
                    
                    ContentValues insertValue = new ContentValues();
                    insertValue.put(UploadFile.PATH, path);
                    insertValue.put(UploadFile.SIZE, inStream.available());
                    
                    // Returns the new row id as a Long, or -1 if the insert fails.
                    return db.insert(UploadFile.TABLE_NAME, null, insertValue);
                }catch (IOException e){
                    e.printStackTrace();
                    return new IOException(context.getString(R.string.network_error));
                }catch (OutOfMemoryError e){
                    e.printStackTrace();
                    return new IOException(context.getString(R.string.out_of_memory));
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                
                // The background result is an IOException for failure, a String for a cached URL,
                // or a Long row id to upload.
                if(o instanceof IOException){
                    callback.onFailure(null,(IOException)o);
                    return;
                }
                if(o instanceof String){
                    // A cached URL is reported at once on the main thread with code 200, with no
                    // progress updates and no row changes.
                    callback.onUploadResult((String)o, null, 200);
                    return;
                }
                if(null!=progressListener)
                    progressListener.rowId = (long) o;
                if(null!=callback)
                    callback.rowId = (long) o;
                
                    try {

                        MultipartBody.Builder builder = new MultipartBody.Builder();
                        builder.setType(MultipartBody.FORM);
                        // The file goes out under the form field "upfile" with the fixed file name
                        // "filename".
                        builder.addFormDataPart("upfile", "filename",new ProgressRequestBody(context, inStream, "image/*",progressListener));
                        MultipartBody requestBody=builder.build();
                        Request request=new Request.Builder()
                                .url(imageApi)
                                .post(requestBody)
                                .build();
                        // The callback then runs on an OkHttp thread, and UploadCallback posts the
                        // result back through its handler.
                        TheAppLike.httpClient.newCall(request).enqueue(callback);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        if(null!=callback)
                            callback.onFailure(null,e);
                    }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Same flow as uploadImage, but the file at the URI's path is sent unchanged as video, with no
     * re-encoding and no temporary file.
     */
    public static void uploadVideo(final Context context,final Uri uri, final String imageApi, final UploadProgressListener progressListener, final UploadCallback callback){
        new AsyncTask<Void,Void,Object>(){
            
            InputStream inStream;
            @Override
            protected Object doInBackground(Void... voids) {
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                String path = uri.getPath();
                Cursor cursor = db.rawQuery("select * from uploadedFile where url is not null AND url !='' AND path = ?", new String[]{String.valueOf(path)});
                String url = null;
                if(cursor.moveToFirst()){
                    url = cursor.getString(cursor.getColumnIndex(UploadFile.URL));
                }
                cursor.close();

                if(!TextUtils.isEmpty(url))
                    return url;


                try{
                    // Opened from uri.getPath(), so the URI has to name a readable file path.
                    inStream = new FileInputStream(path);
                    ContentValues insertValue = new ContentValues();
                    insertValue.put(UploadFile.PATH, path);
                    // available() on the file stream gives the size stored in the row.
                    insertValue.put(UploadFile.SIZE, inStream.available());
                    return db.insert(UploadFile.TABLE_NAME, null, insertValue);
                }catch (IOException e){
                    e.printStackTrace();
                    return new IOException(context.getString(R.string.network_error));
                }catch (OutOfMemoryError e){
                    e.printStackTrace();
                    return new IOException(context.getString(R.string.out_of_memory));
                }
            }

            @Override
            protected void onPostExecute(Object rowId) {
                super.onPostExecute(rowId);

                if(rowId instanceof IOException){
                    callback.onFailure(null,(IOException)rowId);
                    return;
                }
                
                if(rowId instanceof String){
                    callback.onUploadResult((String)rowId, null, 200);
                    return;
                }
                
                if(null!=progressListener)
                    progressListener.rowId = (long) rowId;
                if(null!=callback)
                    callback.rowId = (long) rowId;
                
                try {

                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    builder.setType(MultipartBody.FORM);
                    builder.addFormDataPart("upfile", "filename",new ProgressRequestBody(context, inStream, "video/*",progressListener));
                    MultipartBody requestBody=builder.build();
                    Request request=new Request.Builder()
                            .url(imageApi)
                            .post(requestBody)
                            .build();

                    TheAppLike.httpClient.newCall(request).enqueue(callback);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if(null!=callback)
                        callback.onFailure(null,e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocks on execute(), so it has to run off the main thread; the caller gets the Response as
     * is and is responsible for closing it.
     */
    public static Response uploadFiles(Context context, List<Uri> uris, String api, Map<String,String> params) throws IOException {
        // Temporary files and open streams are collected so that the finally block can clean them
        // up on success and on failure.
        ArrayList<File> tempfiles = new ArrayList<File>();
        ArrayList<InputStream> streams = new ArrayList<InputStream>();
        InputStream is = null;
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            for (Uri uri : uris){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                is = context.getContentResolver().openInputStream(uri);

                ExifInterface exifInterface = null;
                // From API 24 on, EXIF is read from the content stream, which is then opened again so
                // that the part below is read from its first byte. Earlier versions can only read it
                // from a file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Reading EXIF consumes the stream, which is why it is closed and opened again
                    // before the content is used.
                    exifInterface = new ExifInterface(is);
                    is.close();
                    is = context.getContentResolver().openInputStream(uri);
                } else
                    exifInterface = new ExifInterface(uri.getPath());
                // The suffix check ignores case, so "CLIP.MP4" goes out as a "video" part and any
                // other file is decoded as an image.
                if (uri.getPath().toLowerCase().endsWith(".mp4")){
                    streams.add(is);
                    builder.addFormDataPart("video", uri.getLastPathSegment(),new ProgressRequestBody(context, is, "video/*",null));
                }else{

                    // 判断原文件大小，太大了就需要压缩再传
                    boolean compressed = false;
                    // Same 204800-byte rule as uploadImage, with a bounds-only decode first and a
                    // reopened stream after it.
                    if (is.available() > 200 * 1024) {
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, options);
                        options.inSampleSize =
                                (options.outHeight > options.outWidth) ? AppHelper.calculateInSampleSize(options, 1080, 1920) : AppHelper.calculateInSampleSize(options, 1920, 1080);
                        options.inJustDecodeBounds = false;
                        is.close();
                        is = context.getContentResolver().openInputStream(uri);
                        compressed = true;
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                    if (null == bitmap) {
                        // Thrown rather than returned: it leaves the loop, the finally block
                        // cleans up, and the caller receives it.
                        throw new IOException(context.getString(R.string.read_file_error));
                    }

                    // Taken from the EXIF data read before decoding and written into the temporary
                    // JPEG below.
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    is.close();

                    //输出到文件流

                    File tempFile = context.getFileStreamPath("temp-" + SystemClock.elapsedRealtime() + uri.getLastPathSegment());
                    FileOutputStream fOut = new FileOutputStream(tempFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, compressed ? 75 : 95, fOut);

                    bitmap.recycle();
                    fOut.close();
                    // 恢复文件方向信息

                    exifInterface = new ExifInterface(tempFile.getPath());
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                    exifInterface.saveAttributes();

                    is = new FileInputStream(tempFile);
                    // Deleted only in finally, because the request reads these files while
                    // execute() runs.
                    tempfiles.add(tempFile);
                    streams.add(is);
                    builder.addFormDataPart("image", uri.getLastPathSegment(), new ProgressRequestBody(context, is, "image/*", null));
                }
            }
            // Extra parameters become plain form fields, added after all file parts.
            for (String key : params.keySet()){
                builder.addFormDataPart(key,params.get(key));
            }
            MultipartBody requestBody=builder.build();
            Request request=new Request.Builder()
                    .url(api)
                    .post(requestBody)
                    .build();
            // The parts' streams are read during this call, so they must stay open until it
            // returns; that is why cleanup happens in finally.
            return TheAppLike.httpClient.newCall(request).execute();
        } finally {
            if (null!=tempfiles){
                for (File file:tempfiles){
                    file.delete();
                }
            }
            for (InputStream stream : streams){
                okhttp3.internal.Util.closeQuietly(stream);
            }
            if (null!=is){
                // The most recently opened stream is also closed here.
                is.close();
            }
        }

    }
    
    /**
     * Request body that streams an InputStream into the request and reports a running byte count
     * to an optional listener.
     */
    public static class ProgressRequestBody extends RequestBody {
        private final String contentType;
        private final ProgressListener listener;
        private InputStream stream;
        
        public interface ProgressListener{
            /**
             * The value passed in is the cumulative number of bytes written so far.
             */
            void onProgress(long rowId);
        }
        
        public ProgressRequestBody(Context context, InputStream stream, String contentType, ProgressListener listener) throws FileNotFoundException {
            this.stream = stream;
            this.contentType = contentType;
            this.listener = listener;
        }
        
        @Override
        public long contentLength() {
            try {
                return stream.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        }
        
        @Override
        public MediaType contentType() {
            return MediaType.parse(contentType);
        }
        
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Source source = null;
            try {
                source = Okio.source((stream));
                long count = 0;
                long read=0;
                while ((read = source.read(sink.buffer(), 2048)) != -1){
                    count += read;
                    sink.flush();
                    
                    if(null!=listener)listener.onProgress(count);
                    
                }
            } finally {
                // Closing the source also closes the wrapped stream, so this body can be written
                // only once.
                okhttp3.internal.Util.closeQuietly(source);
            }
        }
    }
}
