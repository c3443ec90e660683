/*
 * Decrypts an encrypted video into a temporary .mp4 in the cache directory while a VideoView plays
 * the part already written. doInBackground streams the decrypted bytes to the file and publishes
 * the file after each growing chunk and once more at the end. onProgressUpdate runs on the UI
 * thread; it reloads the VideoView with the longer file and dismisses the progress dialog.
 */
package com.allero.privatebrowser.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.VideoView;

import com.allero.privatebrowser.Application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public class DecryptVideoTask extends AsyncTask<Void, File, File> {
    public static final String TAG = DecryptVideoTask.class.getCanonicalName();
    /**
     * Bytes to decrypt before the first playable update; later thresholds double from this value.
     */
    public static final int VIDEO_CHUNK_SIZE = 32734550;
    private ProgressDialog progressDialog;
    private VideoView videoView;
    private Context context;
    private String encryptedFilePath;

    public DecryptVideoTask(Context context, VideoView videoView, String encryptedFilePath, ProgressDialog progressDialog) {
        this.context = context;
        this.videoView = videoView;
        this.encryptedFilePath = encryptedFilePath;
        this.progressDialog = progressDialog;
    }

    @Override
    protected File doInBackground(Void... params) {
        File decryptedFile = null;
        try {
            // create the temp file we will read the unencrypted video into
            decryptedFile = File.createTempFile("temp", ".mp4", context.getCacheDir());

            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(decryptedFile));

            // decrypt the video and save it into the temporary file
            InputStream in = Application.getInstance().getMediaManager().getStream(new File(encryptedFilePath));
            BufferedInputStream bis = new BufferedInputStream(in, 512 * 1024);

            int count;
            byte[] buffer = new byte[32 * 1024];
            long chunkSize = VIDEO_CHUNK_SIZE;
            long bytesRead = 0;
            long totalBytesRead = 0;
            long startTime = System.currentTimeMillis();
            while ((count = bis.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, count);
                // Flushing on every write keeps the file on disk current, so the player reopening
                // it on a progress update sees every byte read so far.
                bufferedOutputStream.flush();
                bytesRead += count;
                totalBytesRead += count;

                // Updates follow each chunk, and the chunk doubles every time. The first comes at
                // about 32.7 million bytes in total. The next comes about 65.5 million bytes
                // later, near 98.2 million in total, and the one after that about 130.9 million
                // bytes further on.
                if (bytesRead > chunkSize) {
                    Timber.d("chunk finished: " + totalBytesRead + ", " + encryptedFilePath);
                    publishProgress(decryptedFile);
                    chunkSize *= 2;
                    bytesRead = 0;
                }
            }

            bufferedOutputStream.close();
            bis.close();

            // Final update so the player reloads the complete file.
            publishProgress(decryptedFile);

            Timber.d("total read: " + totalBytesRead);
            Timber.d("decryption took: " + (System.currentTimeMillis()-startTime) + "ms");
        } catch (IOException e) {
            Timber.e(e);
        }

        return decryptedFile;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        Uri videoFile = Uri.parse("file://" + values[0].getAbsolutePath());

        // A playing view is stopped, given the longer file and moved back to its previous
        // position, so playback resumes where it was instead of restarting.
        if(!videoView.isPlaying()) {
            videoView.setVideoURI(videoFile);
            videoView.requestFocus();
            videoView.start();
        } else {
            int currentPos = videoView.getCurrentPosition();
            videoView.stopPlayback();
            videoView.setVideoURI(videoFile);
            videoView.requestFocus();
            videoView.seekTo(currentPos);
            videoView.start();
        }
        
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
